/*
 * Holds the constants shared across the client: app-wide strings and numbers, the preference key
 * names in SP, and the numeric feature codes in FUNC_TYPE. Other classes read these directly.
 * Global pairs each FUNC_TYPE code with an icon and label, and UserSetting reads and writes its
 * switches under SP keys.
 */
package com.obvetro.safebox.client;

public class C {
    public static final String FLAG = "safebox";
    // 用户协议
    public static final String AGREEMENT_URL = "https://docs.vendor.example/legal/eula_zh.html";
    // 隐私
    public static final String PRIVACY_URL = "https://docs.vendor.example/legal/privacy_zh.html";
    /**
     * Charset given as a name string, for APIs that take a name rather than a Charset object.
     */
    public static final String CHARSET = "utf-8";
    /**
     * Meta-data key that MyApplication.getChannel passes to getMetaString to read the distribution
     * channel from the manifest.
     */
    public static final String CANNEL_KEY = "UMENG_CHANNEL";
    // 文件解密存储的临时路径分割标记
    public static final String DECODE_FILE_SEPARATOR = "(&&)";
    public static final int PORT = 20187;

    /**
     * Key names for values kept through SPUtils. UserSetting stores and reads OPEN_ALARM,
     * OPEN_HINDWIN and OPEN_RANDOMPSW, reads AGREEMENT_PRIVACY and POSITION_APPICON, and passes a
     * default for when a key is absent.
     */
    public static final class SP {
        public static final String KEY_STR_LANGUAGE = "KEY_STR_LANGUAGE";
        public static final String HAS_SHOW_WELCOME = "has_show_welcome";
        // 存放当前已经解密的路径
        public static final String DECODE_PATHS = "decode_paths";

        /**
         * 存放用户选择 隐私政策及用户协议
         */
        public static final String AGREEMENT_PRIVACY = "agreement_privacy";

        /**
         * UUID
         */
        public static final String KEY_STR_UUID = "KEY_STR_UUID";

        /**
         * oaid
         */
        public static final String KEY_STR_OAID = "KEY_STR_OAID";

        /**
         * On/off switch keys. The three that UserSetting handles are stored as booleans and read
         * back as false when unset.
         */
        public static final String OPEN_SHAKE_EXIT = "open_shake_exit";
        public static final String OPEN_OVERTURN_EXIT = "open_overturn_exit";
        public static final String OPEN_RANDOMPSW = "open_randompsw";
        public static final String OPEN_ALARM = "open_alarm";
        public static final String OPEN_HINDWIN = "open_hindwin";

        /**
         * 更换应用图标
         */
        public static final String POSITION_APPICON = "position_appicon";

        /**
         * 密码类设置
         */
        // 密码编辑时选择的类型
        public static final String PSW_TYPE = "psw_type";
        // 密码编辑的内容
        public static final String PSW_TEXT = "psw_text";
        // 密码设置的问题
        public static final String PSW_QUESTION = "psw_question";
        // 密码设置的答案
        public static final String PSW_ANWSER = "psw_anwser";
        // 密码的样式
        public static final String PSW_DESIGN = "psw_design";
        // 当前的主题色
        public static final String THEME_COLOR = "theme_color";
        // 当前的临时凭证
        public static final String KEY_STR_ACCESS_KEY_ID = "KEY_STR_ACCESS_KEY_ID";
        /**
         * Companion keys to KEY_STR_ACCESS_KEY_ID, for the same temporary credential as that key.
         */
        public static final String KEY_STR_ACCESS_KEY_SECRET = "KEY_STR_ACCESS_KEY_SECRET";
        public static final String KEY_STR_SECURITY_TOKEN = "KEY_STR_SECURITY_TOKEN";
        // 有效时间
        public static final String KEY_STR_EXPIRATION = "KEY_STR_EXPIRATION";
    }


    /**
     * Feature codes passed as the third CommonBean argument in Global.getAllFunc. The values jump
     * from 9 to 16, so code should compare against these constants and not assume a contiguous
     * range.
     */
    public static final class FUNC_TYPE {
        public static final int SHAKEEXIT = 1;
        public static final int CHANGEICON = 2;
        public static final int FALSEPSW = 3;
        public static final int DATAMOVING = 4;
        public static final int ALARM = 5;
        public static final int SECONDPSW = 6;
        public static final int APPSLOCK = 7;
        public static final int NOAD = 8;
        public static final int HIDEWIN = 9;
        public static final int ANALOGCALL = 16;
        public static final int RANDOMPSW = 17;
    }
}
