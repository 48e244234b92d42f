/*
 * The URL of a registered API seen as a template. Segments written as {name} are path variables
 * that match any one segment, so "/v2/demo/order/{id}" matches "/v2/demo/order/123". The word
 * count is the number of slashes, which a concrete URL must share with its template.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiUriModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern VARIABLE = Pattern.compile("\\{[^/{}]+}");

    private final String apiUri;
    private final boolean pathVariable;
    private final int wordCount;
    private final Pattern pattern;

    public ApiUriModel(String apiUri) {
        this.apiUri = apiUri;
        this.wordCount = apiUri.length() - apiUri.replace("/", "").length();
        StringBuilder regex = new StringBuilder();
        Matcher m = VARIABLE.matcher(apiUri);
        int last = 0;
        boolean found = false;
        while (m.find()) {
            found = true;
            regex.append(Pattern.quote(apiUri.substring(last, m.start()))).append("[^/]+");
            last = m.end();
        }
        regex.append(Pattern.quote(apiUri.substring(last)));
        this.pathVariable = found;
        this.pattern = Pattern.compile(regex.toString());
    }

    public String getApiUri() {
        return apiUri;
    }

    public boolean isPathVariable() {
        return pathVariable;
    }

    public int getWordCount() {
        return wordCount;
    }

    public boolean isMatch(String url) {
        return url != null && pattern.matcher(url).matches();
    }
}
