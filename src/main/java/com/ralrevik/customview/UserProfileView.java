/*
 * Binds a left-menu header and a GridView of menu items in an activity, forwarding item, avatar
 * and nickname clicks to a MenuItemListener. refreshLoginState compares the app profile with the
 * cached loginState. When the state changes, or when forced, it switches the nickname, avatar and
 * menu items between their logged-in and logged-out forms. The menu item with id 1000000 is
 * handled here. When logged out it starts LoginActivity; when logged in it asks in a PopupDialog
 * and passes 1000000 to the listener only on Yes. Clicks on either avatar or either nickname send
 * 2000000 to the listener.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.activity.LeftMenuAdapter;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;

public class UserProfileView implements View.OnClickListener {
    public interface MenuItemListener {
        void onMenuItemClick(int menuId);
    }

    private GridView menuGrid;
    private LeftMenuAdapter menuAdapter;
    /**
     * Handed to LeftMenuAdapter in the constructor. This class does not read it again.
     */
    private LeftMenuAdapter.BitmapCache menuClickListener;
    MenuItemListener listener;
    Activity activity;

    ImageView avatarView;
    ImageView newAvatarView;
    RatioImageview avatarGradientView;
    TextView  nicknameView;
    TextView newNicknameView;

    private PopupDialog logoutDialog;

    public interface AvatarListener {
        boolean setAvatar(ImageView imageView, boolean hasLogin, boolean ratio1_1);
        void onAvatarChanged();
    }
    AvatarListener avatarListener;

    public long lastClickTime = 0;
    /**
     * Stays -1 until the first refreshLoginState, so that call always applies a state. After that,
     * 0 means logged in and 1 means logged out.
     */
    int loginState = -1;

    public UserProfileView(Activity act, LeftMenuAdapter.BitmapCache clickListener) {
        menuClickListener = clickListener;
        activity = act;

        avatarView = (ImageView) act.findViewById(R.id.imgvAvatar);
        newAvatarView = (ImageView) act.findViewById(R.id.imgvNewAvatar);
        avatarGradientView = (RatioImageview) act.findViewById(R.id.imgvNewAvatarGradient);
        nicknameView = (TextView) act.findViewById(R.id.tvNickname);
        newNicknameView = (TextView) act.findViewById(R.id.tvNewNickname);
        nicknameView.setOnClickListener(this);
        newNicknameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        newAvatarView.setOnClickListener(this);
        ImageView logoView = (ImageView) act.findViewById(R.id.imgvLogo);
        LinearLayout leftMenuTop = (LinearLayout) act.findViewById(R.id.lyLeftMenuTop);
        FrameLayout newLeftMenuTop = (FrameLayout) act.findViewById(R.id.flNewLeftMenuTop);
        menuGrid = (GridView) act.findViewById(R.id.gvMenu);

        // The selector is the constant 0, so the default case runs: a four-column grid, a hidden
        // logo, and leftMenuTop shown instead of newLeftMenuTop. Cases 1 to 4 build the
        // three-column variant.
        switch (0) {
            case 1:
            case 2:
            case 3:
            case 4:
                logoView.setImageResource(R.drawable.poweredby);
                newLeftMenuTop.setVisibility(View.VISIBLE);
                leftMenuTop.setVisibility(View.GONE);
                menuGrid.setNumColumns(3);
                menuAdapter = new LeftMenuAdapter(act, 3, clickListener);
                break;
            case 0:
            default:
                menuGrid.setNumColumns(4);
                // INVISIBLE rather than GONE keeps the logo's space in the layout.
                logoView.setVisibility(View.INVISIBLE);
                newLeftMenuTop.setVisibility(View.GONE);
                leftMenuTop.setVisibility(View.VISIBLE);
                menuAdapter = new LeftMenuAdapter(act, 4, clickListener);
                break;
        }

        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                LeftMenuAdapter.MenuItem item = menuAdapter.getMenuItem(pos);
                // All item clicks are ignored until a listener is set, including the login entry,
                // which starts LoginActivity without using the listener.
                if (listener != null && item != null) {
                    if (item.menuId == 1000000) {
                        // Any state other than 0, including -1 before the first refresh, counts as
                        // logged out and opens LoginActivity for a result.
                        if (loginState != 0) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            activity.startActivityForResult(intent, 12);
                            PlayeUtils.debugLog("[zzy] MENU_ITEM_LOGOUT");
                        } else {
                            showLogoutDialog();
                        }
                    } else {
                        listener.onMenuItemClick(item.menuId);
                    }
                }
            }
        });
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    public void setAvatarListener(AvatarListener listener) {
        this.avatarListener = listener;
    }

    /**
     * Returns whatever setAvatar reports, or false without an avatar listener. refreshLoginState
     * calls onAvatarChanged right away only when this is false.
     */
    public boolean updateAvatar(boolean hasLogin) {
        boolean downloading = false;
        if (avatarListener != null) {
            // The constant selector always takes the default case, which fills avatarView and
            // passes ratio1_1 as true.
            switch (0) {
                case 1:
                case 2:
                case 3:
                case 4:
                    downloading = avatarListener.setAvatar(newAvatarView, hasLogin, false);
                    break;
                case 0:
                default:
                    downloading = avatarListener.setAvatar(avatarView, hasLogin, true);
                    break;
            }
        }
        return downloading;
    }

    private void notifyAvatarChanged(UserProfile2 profile) {
        if (avatarListener != null) {
            avatarListener.onAvatarChanged();
        }
    }

    private void updateMenu(boolean hasLogin) {
        // The adapter is attached on the first call only; rebuildItems receives true as its second
        // argument once the grid already has it.
        if (menuGrid.getAdapter() != null) {
            menuAdapter.rebuildItems(hasLogin, true);
        } else {
            menuAdapter.rebuildItems(hasLogin, false);
            menuGrid.setAdapter(menuAdapter);
        }
    }

    public void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void refreshLoginState(boolean force) {
        UserProfile2 profile = PlayeApp.instance.getProfile();
        // Logged in means a non-null profile whose points field equals 1. Anything else, including
        // a null profile, is treated as logged out.
        int newState = (profile != null && profile.points == 1) ? 0 : 1;
        if (force || newState != loginState) {
            loginState = newState;
            if (loginState == 0) {
                if (profile != null) {
                    nicknameView.setText(profile.getFullName());
                    newNicknameView.setText(profile.getFullName());
                }
                avatarGradientView.setVisibility(View.VISIBLE);
                if (!updateAvatar(true)) {
                    notifyAvatarChanged(profile);
                }
                updateMenu(true);
            } else {
                nicknameView.setText(R.string.STR_PLEASE_LOGIN);
                newNicknameView.setText(R.string.STR_PLEASE_LOGIN);
                // The placeholder is set as the background of both avatar views;
                // updateAvatar(false) then lets the avatar listener set the image.
                avatarView.setBackgroundResource(R.drawable.icon_profile);
                newAvatarView.setBackgroundResource(R.drawable.icon_profile);
                avatarGradientView.setVisibility(View.GONE);
                updateAvatar(false);
                updateMenu(false);
            }
        }
    }

    private void showLogoutDialog() {
        // Built once with a fixed title and Yes/No labels. The message is reset on every show.
        if (logoutDialog == null) {
            logoutDialog = new PopupDialog(activity);
            logoutDialog.setTitleRes(R.string.STR_LOG_OUT);
            logoutDialog.setButtonLabels(R.string.STR_YES, R.string.STR_NO);
            logoutDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
                @Override
                public boolean onConfirm(boolean isOk) {
                    if (isOk) {
                        if (listener != null) {
                            listener.onMenuItemClick(1000000);
                        }
                    }
                    // Returning true lets Yes dismiss the dialog, and No dismisses it anyway
                    // through the Cancel path.
                    return true;
                }
            });
        }
        CharSequence info = activity.getText(R.string.STR_LOG_OUT_ASK);
        logoutDialog.setMessage(info.toString());
        logoutDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgvAvatar:
            case R.id.tvNickname:
            case R.id.imgvNewAvatar:
            case R.id.tvNewNickname:
                // Both avatar views and both nickname views send the same id, 2000000.
                if (listener != null) {
                    listener.onMenuItemClick(2000000);
                }
                break;
        }
    }
}
