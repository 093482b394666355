/*
 * Answers user data requests as the Appstore and checks that the Amazon client reports
 * onInitialized true once per new user id and false on a failed request.
 */
package com.rennoto.plugin.iap.amazon;

import static com.rennoto.plugin.iap.Callbacks.received;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;

import org.junit.Test;

public class AmazonInitTest extends AppstoreTestBase {
    private UserDataResponse userData(UserDataResponse.RequestStatus status, String userId) {
        return new UserDataResponseBuilder().setRequestId(request()).setRequestStatus(status).setUserData(userId == null ? null : user(userId)).build();
    }

    @Test
    public void reportsEachNewUserOnceAndAFailure() {
        store.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL, "alice"));
        // A repeat for the same user adds no callback, so only one line is expected.
        store.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL, "alice"));
        assertEquals(List.of("onInitialized true"), received());

        // A new user id reports true again, and the FAILED answer with no user data reports false.
        store.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL, "bob"));
        store.onUserDataResponse(userData(UserDataResponse.RequestStatus.FAILED, null));
        assertEquals(List.of("onInitialized true", "onInitialized false"), received());
    }
}
