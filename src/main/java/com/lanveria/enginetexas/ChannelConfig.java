package com.lanveria.enginetexas;

/**
 * 不同渠道编译配置
 *
 */
public  class ChannelConfig {
    // 默认标准Android 版本
    public static final int VERSION_SINA_BASE = 20;
    // 创维定制版本
    public static final int VERSION_SINA_CHUANGWEI = 21;
    // 爱游戏
    public static final int VERSION_SINA_AIYOUXI = 22;
    // 乐视TV
    public static final int VERSION_SINA_LETV = 23;
    // 海信
    public static final int VERSION_SINA_HISENSE = 24;
    // 阿里TV
    public static final int VERSION_SINA_ALITV = 25;
    // 大麦渠道
    public static final int VERSION_SINA_DAMAI = 26;
    // 创维 Safa
    public static final int VERSION_SINA_SAFA = 27;
    // 阿特TV
    public static final int VERSION_SINA_ATET = 28;
    // 爱奇艺
    public static final int VERSION_SINA_AIQIYI = 29;
    // 咪咕
    public static final int VERSION_SINA_MiGu = 30;

    // 通过AppVersion判断是哪个打包渠道
    public static int AppVersion = VERSION_SINA_BASE;
}
