package kd.imc.rim.common.invoice.deduction;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductSelectService;

/**
 * The channel of a receipt type (dkType, the enterprise's authtype): "4" e-tax, "5" Leqi, any
 * other the tax disk ("1", "2").
 */
public class DeductServiceFactory {

    private DeductServiceFactory() {
    }

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        if ("4".equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        } else if ("5".equals(dkType)) {
            return new LqDeductService(orgId);
        }
        return new AisinoDeductService(orgId);
    }

    /** requestId is not used by any channel yet. */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, String requestId) {
        return newInstanceForDeduct(dkType, orgId);
    }

    /** Selection: the e-tax for "4"; Leqi for "5" (answered asynchronously); else the tax disk. */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        if ("4".equals(dkType)) {
            return new NewEtaxDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqDeductSelectService();
        }
        return new ShuipanNewDeductSelectService();
    }

    /** Recording is offered by the e-tax ("4") and Leqi ("5") channels only; else null. */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        Long orgId = RequestContext.get().getOrgId();
        if ("4".equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        } else if ("5".equals(dkType)) {
            return new LqDeductService(orgId);
        }
        return null;
    }
}
