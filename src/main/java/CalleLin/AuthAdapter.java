/*
 * Hooks the ShareSDK authorization page and hides the ShareSDK logo as soon as it is created.
 */
package CalleLin;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/**
 * 授权页面拦截
 */
public class AuthAdapter extends AuthorizeAdapter {
    //添加是否隐藏ShareSDK的logo的代码，隐藏时在此调用hideShareSDKLogo，反之弹出
    @Override
    public void onCreate() {

        hideShareSDKLogo();
    }
}
