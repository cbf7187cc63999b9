package com.quavania.utils;

import com.quavania.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Server address, web service paths and fixed values shared by the screens. Paths are appended to
 * url_host; XX, XXX and idSport are placeholders the callers replace.
 */
public class Constant {

    /**
     * Read from the quavania.url_host setting, which points at this machine unless it is set.
     */
    public static final String url_host = System.getProperty("quavania.url_host", "http://localhost:8080");

    public static final String client_id = "quavania_android";
    public static final String client_secret = "quavania_android_secret";
    public static final String gcm_sender_id = "quavania_sender";

    public static final String oauth = "/oauth/v2/token";
    public static final String checkAppVersion = "/api/app/version";
    public static final String register = "/api/register";
    public static final String user_infos = "/api/me";
    public static final String getUserInfos = "/api/users/XX";
    public static final String updateRegistrationId = "/api/me/registration";
    public static final String update_user = "/api/users/XX/update";
    public static final String udapte_geoloc = "/api/users/XX/geoloc";
    public static final String updateNotifications = "/api/me/notifications";
    public static final String updateProfilePicture = "/api/me/picture";
    public static final String updateBannerPicture = "/api/me/banner";
    public static final String getProfileUser = "/api/users/XX/profile";

    public static final String api_sports = "/api/sports";
    public static final String list_sport_characteristics = "/api/sports/idSport/characteristics";
    public static final String send_characteristic = "/api/characteristics";
    public static final String removeUserSport = "/api/sports/XX/remove";

    public static final String search = "/api/search";
    public static final String addToBox = "/api/boxes/add";
    public static final String removeUserBox = "/api/boxes/XX/remove";
    public static final String addPartners = "/api/centres/XX/favorite";
    public static final String getPartners = "/api/centres/favorites";
    public static final String getUserPartners = "/api/partners";
    public static final String getUserConversations = "/api/conversations";
    public static final String getAllMessages = "/api/messages";
    public static final String sendMessage = "/api/messages/send";

    public static final String image_url = url_host + "/uploads/pictures/XXX";
    public static final String banner_url = url_host + "/uploads/banners/XXX";
    public static final String facebook_url = url_host + "/facebook/XXX/picture";

    /**
     * Level names shown in the search form; listLevelHM holds the level value id at the same
     * position.
     */
    public static final ArrayList<Integer> listLevel = new ArrayList<Integer>(Arrays.asList(
            R.string.level_beginner, R.string.level_intermediate, R.string.level_confirmed, R.string.level_expert));
    public static final ArrayList<Integer> listLevelHM = new ArrayList<Integer>(Arrays.asList(4, 5, 6, 54));
}
