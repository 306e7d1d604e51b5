/*
 * Call the confirmation presenter makes to pass on the activated user's JSON.
 */
package net.garnetix.ui.welcome.confirmation;

import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.MvpView;

public interface ConfirmationMvpView extends MvpView {
    void openGarnetixActivity(JSON json);
}
