/*
 * Reports to the server that an album was shared, sending the id and a type string that names the
 * share channel. The TYPE_ constants are the type values this class offers, and the server's
 * ApiResult comes back unchanged.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class TrackAlbumShareRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private String id;
    private String type;

    public TrackAlbumShareRequest(String id, String type) {
        super(ApiResult.class, PritaTixService.class);
        this.id = id;
        this.type = type;
    }

    /**
     * Values for the type argument; each string goes out exactly as written, casing included.
     */
    public static final String TYPE_WE_CHAT_FRI = "WeChat_Fri";
    public static final String TYPE_WE_CHAT = "WeChat";
    public static final String TYPE_WHATSAPP = "WhatsAPP";
    public static final String TYPE_WEIBO = "Weibo";
    public static final String TYPE_LINE = "Line";
    public static final String TYPE_QR = "QR";
    public static final String TYPE_FACEBOOK = "Facebook";
    public static final String TYPE_TWITTER = "Twitter";
    public static final String TYPE_INSTAGRAM = "Instagram";
    public static final String TYPE_PHONE_CONTACTS = "PhoneContacts";
    public static final String TYPE_CANCEL = "Cancel";

    @Override
    public ApiResult loadDataFromNetwork() throws Exception {
        return getService().trackAlbumShare(id, type);
    }
}
