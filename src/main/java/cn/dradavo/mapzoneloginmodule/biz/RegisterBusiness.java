/*
 * Declares hooks for customising registration: a layout id, a pre-register check, extra request
 * parameters and view setup on RegisterActivity.
 */
package cn.dradavo.mapzoneloginmodule.biz;

import cn.dradavo.mapzoneloginmodule.RegisterActivity;
import cn.dradavo.mapzoneloginmodule.util.Builder;

public abstract class RegisterBusiness {
    public abstract int getRegisterLayoutId();

    public abstract boolean beforeRegister(RegisterActivity activity);

    public abstract void onAddRegisterParams(Builder builder);

    public abstract void onInitView(RegisterActivity activity);
}
