/*
 * The WsdlService every app offers: the target namespace of a web-service class, made from its
 * package as web services name it by default ("kd.bos.demo" gives "http://demo.bos.kd/").
 */
package kd.bos.openapi.base.custom;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.openapi.api.WsdlService;

public class WsdlServiceImpl implements WsdlService {

    @Override
    public String genNameSpace(String className) {
        String pkg = CustomApiServiceImpl.loadClass(className).getPackageName();
        List<String> parts = Arrays.asList(pkg.split("\\."));
        Collections.reverse(parts);
        return "http://" + String.join(".", parts) + "/";
    }
}
