/*
 * The API traffic figures of an account: the licensed calls, the credit allowed beyond them and
 * the calls billed so far, with the time they were calculated and the licence's date range. The
 * available count is what is licensed plus the credit, less what has been billed.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.Date;

public class OpenApiBillModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean billEnabled;
    private final long licenseCnt;
    private final long creditCnt;
    private final long billCnt;
    private final Date billCaclDate;
    private final Date licenseDateFrom;
    private final Date licenseDateTo;

    public OpenApiBillModel(boolean billEnabled, long licenseCnt, long creditCnt, long billCnt, Date billCaclDate,
        Date licenseDateFrom, Date licenseDateTo) {
        this.billEnabled = billEnabled;
        this.licenseCnt = licenseCnt;
        this.creditCnt = creditCnt;
        this.billCnt = billCnt;
        this.billCaclDate = billCaclDate;
        this.licenseDateFrom = licenseDateFrom;
        this.licenseDateTo = licenseDateTo;
    }

    public long getAvailableCnt() {
        return licenseCnt + creditCnt - billCnt;
    }

    public Date getBillCaclDate() {
        return billCaclDate;
    }

    public Date getLicenseDateTo() {
        return licenseDateTo;
    }

    @Override
    public String toString() {
        return "OpenApiBillModel{billEnabled=" + billEnabled + ", licenseCnt=" + licenseCnt + ", creditCnt="
            + creditCnt + ", billCnt=" + billCnt + ", billCaclDate=" + billCaclDate + ", licenseDateFrom="
            + licenseDateFrom + ", licenseDateTo=" + licenseDateTo + "}";
    }
}
