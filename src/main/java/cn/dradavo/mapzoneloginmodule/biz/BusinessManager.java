/*
 * Holds one eagerly created shared instance that carries an optional RegisterBusiness hook;
 * getRegisterBusiness returns null until setRegisterBusiness is called.
 */
package cn.dradavo.mapzoneloginmodule.biz;

public class BusinessManager {
    private static BusinessManager businessManager = new BusinessManager();
    private BusinessManager(){

    }
    public static BusinessManager getInstance() {
        return businessManager;
    }
    private RegisterBusiness registerBusiness;

    public RegisterBusiness getRegisterBusiness() {
        return registerBusiness;
    }

    public void setRegisterBusiness(RegisterBusiness registerBusiness) {
        this.registerBusiness = registerBusiness;
    }
}
