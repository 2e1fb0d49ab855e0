/*
 * Callback that receives a login info adapter, an operation code and the new login user state.
 */
package cn.dradavo.mapzone.ui;

import cn.dradavo.mapzone.adapter.LoginInfoAdapter;
import cn.dradavo.mapzoneloginmodule.LoginUserState;

public interface LoginStateListener {
    void onLoginStateChanged(LoginInfoAdapter adapter,int op,LoginUserState state);
}
