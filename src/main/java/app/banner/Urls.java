/*
 * Holds the network endpoints as compile-time string constants. The class is abstract, so it
 * cannot be instantiated directly.
 */
package app.banner;

public abstract class Urls {
    /**
     * Used as a prefix: ImageDownloader appends a file name directly to it, so it must keep its
     * trailing slash.
     */
    public static final String BANNER_BASE_URL = "http://www.ads-server.example/public/lottomania/images/advbanner/";
    public static final String BANNER_APP_URL = "http://www.ads-server.example/advbanner/AdvBannerByNomeAppESource.aspx?nome_app=RENTALIX&source=Android";
    public static final String BANNER_DEFAULT_URL = "http://www.ads-server.example/advbanner/default.aspx?id=";
    public static final String DEFAULT_ADV_URL = "http://www.results-portal.example/apps/android/rentalix/default_adv.asp";
    public static final String APP_VERSION_URL = "http://www.results-portal.example/apps/android/rentalix/?version=1.9";
    public static final String LOG_ACCESS_URL = "https://www.app-backend.example/api_mobile/android/user/log_access.php";
    public static final String TICKET_CHECK_URL = "http://www.app-backend.example/api_mobile/android/ticket/verify.php";
    public static final String TICKET_QRCODE_URL = "http://www.app-backend.example/api_mobile/android/ticket/qrcode.php";

}
