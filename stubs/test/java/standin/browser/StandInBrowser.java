/*
 * Stand-in for a browser that hosts Trusted Web Activities, which can't be had here. A Custom Tabs
 * service that the example and the tests install into Robolectric's package manager. It shows one
 * page for the session the app opened: it loads the URL of the Trusted Web Activity intent that
 * the app started, validates the page's origin against the app's asset_statements, and carries
 * postMessage traffic between the app and that page.
 */
package standin.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "standin.browser";

    private CustomTabsSessionToken session;
    private String client;
    private Uri page;
    private boolean channel;
    private Uri channelRequest;
    private final List<Object[]> validations = new ArrayList<>();
    private final List<String> received = new ArrayList<>();

    /** Installs a browsable VIEW activity and this Custom Tabs service, and binds it for the app. */
    public static StandInBrowser install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature("5374616e642d696e")};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        manager.installPackage(info);
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".PageActivity");
        ComponentName service = new ComponentName(PACKAGE, StandInBrowser.class.getName());
        manager.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        manager.addIntentFilterForActivity(activity, view);
        manager.addServiceIfNotPresent(service);
        manager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                service, browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
        return browser;
    }

    /** Loads the URL of the Trusted Web Activity intent that the app started, in its session. */
    public void open(Intent launch) {
        if (launch == null || !PACKAGE.equals(launch.getPackage()) || session == null
                || !session.equals(CustomTabsSessionToken.getSessionTokenFromIntent(launch))) {
            throw new IllegalArgumentException("Not a launch in this browser's session: " + launch);
        }
        page = launch.getData();
        channel = false;
        callback().onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        callback().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        for (Object[] validation : validations) {
            answer((Integer) validation[0], (Uri) validation[1]);
        }
        validations.clear();
        if (channelRequest != null) {
            requestPostMessageChannel(session, channelRequest);
        }
    }

    /** The URL of the page shown, or null before the app launched one. */
    public String url() {
        return page == null ? null : page.toString();
    }

    /** What the page received through postMessage. */
    public List<String> received() {
        return received;
    }

    /** The page posts a message to the app while the channel is open. */
    public boolean postFromPage(String message) {
        if (!channel) {
            return false;
        }
        callback().onPostMessage(message, null);
        return true;
    }

    private CustomTabsCallback callback() {
        return session.getCallback();
    }

    private String pageOrigin() {
        return page.getScheme() + "://" + page.getEncodedAuthority();
    }

    private void answer(int relation, Uri origin) {
        // This stub only checks the app's own asset_statements; a real browser also fetches the
        // site's Digital Asset Links file under /.well-known/assetlinks.json, which this stub
        // never requests.
        boolean success = relation == RELATION_USE_AS_ORIGIN
                && origin.toString().equals(pageOrigin()) && listedByApp(origin.toString());
        callback().onRelationshipValidationResult(relation, origin, success, null);
    }

    /** True when the app's asset_statements meta-data let this origin handle its URLs. */
    private boolean listedByApp(String origin) {
        try {
            PackageManager manager = getPackageManager();
            ApplicationInfo app = manager.getApplicationInfo(client, PackageManager.GET_META_DATA);
            JSONArray statements = new JSONArray(manager.getResourcesForApplication(app)
                    .getString(app.metaData.getInt("asset_statements")));
            for (int i = 0; i < statements.length(); i++) {
                JSONObject target = statements.getJSONObject(i).getJSONObject("target");
                if ("web".equals(target.optString("namespace"))
                        && origin.equals(target.optString("site"))) {
                    return true;
                }
            }
        } catch (Exception unreadable) {
        }
        return false;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken token) {
        // This stub holds one session at a time: a new session replaces the old one and clears its
        // page, channel and pending validations, where a real browser keeps several.
        session = token;
        client = getPackageManager().getNameForUid(Binder.getCallingUid());
        page = null;
        channel = false;
        channelRequest = null;
        validations.clear();
        return true;
    }

    @Override
    protected boolean validateRelationship(
            CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
        if (!token.equals(session)) {
            return false;
        }
        if (page != null) {
            answer(relation, origin);
        } else {
            validations.add(new Object[] {relation, origin});
        }
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
        if (!token.equals(session)) {
            return false;
        }
        channelRequest = null;
        if (page == null) {
            channelRequest = origin;
        } else if (origin.toString().equals(pageOrigin())) {
            channel = true;
            callback().onMessageChannelReady(null);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
        if (!token.equals(session) || !channel) {
            return RESULT_FAILURE_MESSAGING_ERROR;
        }
        // This stub only records the message for received(); no page script runs to receive it,
        // unlike in a real browser.
        received.add(message);
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean mayLaunchUrl(
            CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String command, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean receiveFile(
            CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
