/*
 * Records a survey answer by sending a name, a numeric id, an option and an action to the server.
 * The constants hold the values callers pass: TRACK_SURVEY as the name, ACTION_CLICK as the action
 * and the OPTION_ strings as the chosen answer.
 */
package com.pritatix.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.pritatix.model.networkResult.ApiResult;

public class TrackSurveyRequest extends RetrofitSpiceRequest<ApiResult, PritaTixService> {
    private String name;
    private int id;
    private String option;
    private String action;

    /**
     * This form sets no id, so the field stays 0 and 0 is sent.
     */
    public TrackSurveyRequest(String name, String option, String action) {
        super(ApiResult.class, PritaTixService.class);
        this.name = name;
        this.option = option;
        this.action = action;
    }

    public TrackSurveyRequest(String name, int id, String option, String action) {
        super(ApiResult.class, PritaTixService.class);
        this.name = name;
        this.id = id;
        this.option = option;
        this.action = action;
    }

    public static final String TRACK_SURVEY = "track_survey";

    public static final String ACTION_CLICK = "click";

    public static final String OPTION_FIVE_STAR = "five_star";
    public static final String OPTION_NO_THANKS = "no_thanks";
    public static final String OPTION_LATER = "later";

    @Override
    public ApiResult loadDataFromNetwork() throws Exception {
        return getService().trackSurvey(name, id, option, action);
    }
}
