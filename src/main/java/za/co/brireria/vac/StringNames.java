/*
 * Defines three public string constants holding the labels for a base URL, a socket host and a
 * login-required setting.
 */
package za.co.brireria.vac;

public class StringNames {
    public static final String BASE_URL_LABEL = "baseURL";
    public static final String SOCKET_HOST_LABEL = "socketHost";
    public static final String LOGIN_REQUIRED_LABEL = "loginRequired";
}
