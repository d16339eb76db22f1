/*
 * Central list of relative server paths for the app's JSON endpoints and H5 pages, plus helpers
 * that build a configured async HTTP client and an empty parameter set. The paths carry no host.
 * HOST_LOGIN, HOST_HTML5 and HOST_VERSION_CHECK are the host fields and stay null until something
 * assigns them. Some path fields are final and others are plain static, so the latter can be
 * reassigned at runtime.
 */
package com.galriza.specdoctor.network;

import android.content.Context;

import com.wjq.lib.http.AsyncHttpClient;
import com.wjq.lib.http.RequestParams;
import com.wjq.lib.util.BuildUtil;

import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;

/**
 * 接口Api，管理接口Url
 */
public class Api {
    public static String pushParams = "/index.php/api/syncuserchannelsystem";// 极光通道同步
    public static String openRedPack = "/index.php/ApiStars/DiscoverRecord";// 抢红包大厅

    public static String getCaseUserListOfSpec = "/index.php/apiDoctor/GetCaseUserListOfSpec";//医生关联的患者列表

    /**
     * Has no initialiser, so it is null until assigned; concatenating it with a path before then
     * puts the text null into the URL.
     */
    public static String HOST_LOGIN;
    public static final String METHOD_LOGIN = "/api/login.json";//登录
    public static final String METHOD_UPLOAD_AUDIO = "/index.php/api/uploadAudio";//语音上传接口
    public static final String METHOD_LOGIN_OUT = "/api/logout";//退出
    public static final String METHOD_GET_DOCTORLIST = "/ApiDoctor/GetDoctorListByUserId";
    // 获取用户信息
    public static final String METHOD_GET_USERINFO = "/index.php/api/specialistinfo";
    // 获取用户头像
    public static final String METHOD_GET_USER_PHOTO = "/api/getavatarbyid";
    // 修改密码接口
    public static final String METHOD_EDIT_PASSWORD = "/api/set_doctor_password.json";
    // 更改用户资料信息 
    public static final String METHOD_UPDATE_USERINFO = "/index.php/api/UpdateSpecialistrUserInfo";
    
    public static final String METHOD_FIND_PWD = "/api/forget_password.json";// 忘记密码接口
    public static final String METHOD_GET_VERIFY= "/api/smsverify.json";// 获取验证码

    public static final String METHOD_GET_BANK_INFO= "/index.php/api/banklist";// 获取银行卡信息

    public static final String METHOD_SAVE_BANK_NUMBER= "/index.php/apiDoctor/bindingbankcardno";// 保存银行卡信息

    public static final String METHOD_GET_CHAT_TOKEN = "/index.php/Api/ImTokentGet";// 获取聊天Token
    public static final String UPDATE_USERINFO = "/index.php/api/UserDeviceInfo";//用户设备表的信息更新


    /**
     * H5_ paths name web pages rather than JSON endpoints; most of them omit the /index.php prefix
     * that many API paths use.
     */
    public static final String H5_ACOUNT_PAGE = "/specialist/salary";// H5 我的账户
    public static final String H5_MY_CHENGJIU = "/index.php/specialist/ladder";// H5 天梯
    public static final String H5_ORDER_PAGE = "/appointment/index";// H5 我的行医
    public static final String H5_MY_PAGE = "/specialist/index";// H5 个人中心
    public static final String H5_WORK_TIME = "/appointment/schedule";// H5 我的工作时间
    public static final String H5_CONSULT_ROOM = "/consultation/consulingRoom";// H5 会诊室
    public static final String H5_WAITING_ROOM = "/consultation/waitingroom";// H5 候诊室
    public static final String H5_MY_MSG = "/notification/view";// H5 系统消息

    //会诊室
    public static String consultationRoom = "/index.php/apihome/consultationRoom";
    public static  String changeDepartment = "/index.php/apihome/changeDepartment";
    //医生提交详情
    public static  String consultationSpeialistCommit="/index.php/apihome/consultationSpeialistCommit";



    public static String HOST_HTML5;
    public static String HOST_VERSION_CHECK;

    public static String getConsulationList = "/index.php/apihome/consultationList";
    public static String getConsulationDetail = "/index.php/apihome/consultationInfo";
    public static String receiveConsulation = "/index.php/apihome/consultationAssign";

    public static String clearSysMsg = "/index.php/ApiNotification/MarkAllMsgAsRead";//设置系统消息为已读
    public static String getSpecMsgNums = "/index.php/apiDoctor/getSpecMsgNums";//获取当前专家的未读消息数目



    /**
     * 获取一个AsyncHttpClient实例 自行配置自己的网络连接的一些参数
     */
    public static AsyncHttpClient getHttpClientInstance() {
        // Builds a new client on each call, so the headers and cookie policy set here apply only
        // to the returned instance.
        AsyncHttpClient client = new AsyncHttpClient();
        initHttpClientHeader(client);
        // Applies browser-compatible cookie handling to the underlying Apache HttpClient
        // parameters.
        HttpClientParams.setCookiePolicy(client.getHttpClient().getParams(),
                CookiePolicy.BROWSER_COMPATIBILITY);
        return client;
    }

    /**
     * 初始化httpclient header 参数
     */
    public static void initHttpClientHeader(AsyncHttpClient client) {
        // A null client is ignored rather than rejected.
        if (client != null) {
            client.addHeader("Connection", "Keep-Alive");
            client.addHeader("Charset", "UTF-8");
            // Passes the app's version name to the client; BuildUtil is initialised in the
            // application's onCreate, so this expects to run after it.
            client.setAppVersionCode(BuildUtil.getAppVersionName());// 提交版本号
        }
    }

    /**
     * 请求参数
     */
    public static RequestParams createBaseRequestParams(Context context) {

        // The context is not used; each call returns a new, empty RequestParams.
        return new RequestParams();
    }


}
