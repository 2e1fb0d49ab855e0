package cn.dradavo.mapzoneloginmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录对象集合：app用户登录、瓦片服务登录及其它账号状态
 */
public class LoginSet {
    //app用户登录，登录信息加密保存在USER_LOGININFO_ENCRYPT_JSON下
    public static LoginCAS userLogin = new LoginCAS("USER_LOGININFO_ENCRYPT_JSON");
    //瓦片服务登录
    public static LoginCAS tileLogin = new LoginCAS("TILE_LOGININFO_ENCRYPT_JSON");
    //瓦片登录是否失效
    public static boolean isTileLoginInvalid = false;
    //是否使用工作范围
    public static boolean isUseWorkingRange = false;
    //工作范围编码
    public static String workingRangeCode = "";
    //其它账号状态（天地图key等）
    public static List<LoginUserState> otherUserStates = new ArrayList<>();
}
