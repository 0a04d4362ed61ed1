/*
 * Drives MainActivity end to end under Robolectric against the backend that TestBackend starts. It
 * refuses a bad handle, creates a persistent identity, and pairs the device by approving the URL
 * the activity launched. It then sends to a second device, Bob, who is built directly from
 * DevicePairingClient, M3lyMessagingClient and MlsProtocolRepository, and reads Bob's reply back
 * on screen. The activity posts results from worker threads to the main looper, so every screen
 * check goes through waitFor, and click finds buttons by their exact label.
 */
package me.m3ly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import me.m3ly.app.messaging.MlsNative;
import me.m3ly.app.messaging.MlsProtocolRepository;
import me.m3ly.stubs.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void screenMakesAnIdentityPairsAndChats() throws Exception {
        TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        AppHost.online(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Holds off any input until the screen shows the unpaired state, so the activity's start
        // has posted its first result before fields are touched.
        waitFor(() -> activity.pairingState.getText().toString().startsWith("Not paired"));

        // The '!' breaks the handle rules (RulesTest refuses "alice!" too), so only the status
        // line changes and no identity is made.
        activity.handleField.setText("no!");
        click(activity, "Persistent");
        waitFor(() -> "Invalid M3LY Line handle".contentEquals(activity.status.getText()));
        activity.handleField.setText("Screen_Alice");
        click(activity, "Persistent");
        // The mixed-case handle comes back lowercased with the m3ly: prefix, the same form
        // M3lyAddress.formatLine gives.
        waitFor(() -> "m3ly:screen_alice".contentEquals(activity.identityLine.getText()));
        assertTrue(activity.diagnostics.getText().toString().contains("\napp_version=0.1.0-beta1\n"));

        click(activity, "Pair this device");
        // Pairing opens the browser through a started activity; that intent's data string is the
        // pairing URL whose fragment TestBackend.approve reads, and the backend must answer 200.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(200, TestBackend.approve(shadowOf(activity).getNextStartedActivity().getDataString(), "screen_alice"));
        // Claiming comes only after the approval was posted; the state line then names the
        // approved handle.
        click(activity, "Claim pairing");
        waitFor(() -> "Paired as m3ly:screen_alice".contentEquals(activity.pairingState.getText()));

        DeviceCredentialVault.Credentials bobDevice = TestBackend.newDevice();
        DevicePairingClient.Bound bob = TestBackend.pair(bobDevice, "screen_bob");
        M3lyMessagingClient bobClient = new M3lyMessagingClient(bobDevice);
        MlsProtocolRepository bobCore = new MlsProtocolRepository(
                new IdentityVault(app, "bob-protocol", 9 * 1024 * 1024), new MlsNative());
        bobCore.initialize(bob.principalRef, bob.deviceRef);
        // Bob's registration is uploaded before Alice sends to him.
        bobClient.register(bobCore.registration());

        activity.toField.setText("screen_bob");
        activity.messageField.setText("hi bob");
        click(activity, "Send");
        // The single child is the line Alice just sent.
        waitFor(() -> activity.messages.getChildCount() == 1);

        // The test expects Bob's inbox to hold the welcome first and the message second; Bob must
        // join from the welcome to learn the conversation ref before he can decrypt the message.
        JSONArray inbox = bobClient.inbox();
        String conversation = bobCore.joinConversation(M3lyMessagingClient.envelopeForCore(inbox.getJSONObject(0)))
                .getString("conversation_ref");
        assertEquals("hi bob",
                bobCore.processEnvelope(M3lyMessagingClient.envelopeForCore(inbox.getJSONObject(1))).getString("body"));
        bobClient.send(bobCore.encryptText(conversation, "hi alice", "r1"));

        click(activity, "Inbox");
        // Pressing Inbox fetches and decrypts Bob's reply, which appears as the second row in the
        // form "sender line: body".
        waitFor(() -> activity.messages.getChildCount() == 2);
        assertEquals("m3ly:screen_bob: hi alice", ((TextView) activity.messages.getChildAt(1)).getText().toString());
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the label,
     * ignoring case, so the list is narrowed to buttons whose text equals it exactly; get(0)
     * throws if no such button exists.
     */
    private static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button) || !text.contentEquals(((Button) view).getText()));
        found.get(0).performClick();
    }

    /** Runs the main looper until the screen shows what the worker posted. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1500 times with a 10 ms sleep, about 15 s in all; each idle runs whatever
        // the workers posted to the main thread, and the final assert fails if the condition still
        // does not hold.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
