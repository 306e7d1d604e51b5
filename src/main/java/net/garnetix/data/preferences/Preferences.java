/*
 * Declares storage for mobile code data: saving a whole response reactively and reading back its
 * list of codes.
 */
package net.garnetix.data.preferences;

import io.reactivex.Observable;

import java.util.List;

import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;

public interface Preferences {

    Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse mobileCodeResponse);

    List<MobileCode> getMobileCodes();
}
