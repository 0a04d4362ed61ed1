/*
 * Builds the storage, pairing, MLS protocol and messaging objects, then drives them from one
 * code-built screen. onCreate creates the repositories and the view tree on the main thread. It
 * then queues the first worker job, which loads device credentials, creates the messaging client
 * and transport bridge, shows the current identity and binds protocol state if the backend already
 * knows the device. Each button reads its fields on the UI thread and queues a job through work().
 * The worker is single-threaded, so jobs run in order and later ones see the fields the first job
 * set. Views change only through runOnUiThread, via show, bubble and showIdentity.
 */
package me.m3ly.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.m3ly.app.messaging.MlsNative;
import me.m3ly.app.messaging.MlsProtocolRepository;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's one screen: identity, device pairing and chat, built in code with M3lyTheme. */
public final class MainActivity extends Activity {
    /**
     * 9 MiB, which is 9,437,184 bytes, passed to the protocol slot's IdentityVault.
     */
    private static final int PROTOCOL_STATE_BYTES = 9 * 1024 * 1024;

    /** Storage and network work runs here, one job at a time, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by the identity repository and by the NFC invite proof in onTag.
     */
    private final SecureRandom random = new SecureRandom();
    /** Conversation refs by peer line; touched on the worker only. */
    private final Map<String, String> conversations = new HashMap<>();

    private IdentityRepository identities;
    private DeviceCredentialVault deviceVault;
    private DevicePairingClient pairing;
    private IdentityVault protocolVault;
    private MlsProtocolRepository protocol;
    /**
     * credentials, messaging and bridge are set by the first queued job. Jobs queued after it run
     * only once it has finished.
     */
    private DeviceCredentialVault.Credentials credentials;
    private M3lyMessagingClient messaging;
    private M3lyTransportBridge bridge;
    /**
     * Set by "Pair this device" and required by "Claim pairing".
     */
    private String pairingRef;
    /**
     * Written by the radio-group listener and read from the NFC reader callback. Actions copy it
     * into a local first, so a queued job uses the choice made at the time of the action. It
     * starts disabled to match the "Internet" option, which is checked by default.
     */
    private volatile TransportConsent consent = TransportConsent.disabled();

    TextView status;
    TextView identityLine;
    TextView diagnostics;
    TextView pairingState;
    EditText handleField;
    EditText toField;
    EditText messageField;
    LinearLayout identityForm;
    LinearLayout messages;
    private Button deleteButton;

    private interface Job {
        void run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        identities = new IdentityRepository(new IdentityVault(this), random);
        deviceVault = new DeviceCredentialVault(this);
        pairing = new DevicePairingClient();
        protocolVault = new IdentityVault(this, "protocol", PROTOCOL_STATE_BYTES);
        protocol = new MlsProtocolRepository(protocolVault, new MlsNative());
        setContentView(buildScreen());
        // The first job. The handlers below assume it has run.
        work(() -> {
            credentials = deviceVault.credentials();
            messaging = new M3lyMessagingClient(credentials);
            bridge = new M3lyTransportBridge(new InternetTransport(this, messaging), new NearbyTransport(this),
                    new TransportPolicy());
            showIdentity(identities.current(System.currentTimeMillis()));
            try {
                // me() succeeds only for a device the backend already knows. For an unpaired
                // device it throws an IOException, and its message is shown as the pairing state.
                bindProtocol(pairing.me(credentials));
            } catch (IOException notPaired) {
                show(pairingState, "Not paired (" + notPaired.getMessage() + ")");
            }
        });
        Uri link = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null) {
            // Queued after the setup job, so the link is resolved with messaging already in place.
            work(() -> openLink(link.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reader mode can only be enabled while the activity is in the foreground, so it is
        // applied again on every resume.
        applyReaderMode();
    }

    @Override
    protected void onDestroy() {
        // Jobs already queued still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    private void showIdentity(M3lyIdentity identity) throws Exception {
        // A null identity shows "No identity" and empty diagnostics, shows the create form and
        // hides the delete button.
        String line = identity == null ? "No identity"
                : identity.line() + (identity.lifecycle() == M3lyIdentity.Lifecycle.TEMPORARY ? " (temporary)" : "");
        // The debuggable flag of the installed app is passed into the diagnostics snapshot along
        // with the version name.
        String text = identity == null ? "" : DiagnosticsSnapshot.forBeta1(identity,
                getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0).toText();
        // The text is computed on the worker; only setting it happens on the UI thread.
        runOnUiThread(() -> {
            identityLine.setText(line);
            diagnostics.setText(text);
            identityForm.setVisibility(identity == null ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(identity == null ? View.GONE : View.VISIBLE);
        });
    }

    /** Restores the protocol state for the bound device, or makes it, and registers it. */
    private void bindProtocol(DevicePairingClient.Bound bound) throws IOException {
        // If state already exists it is restored for the bound principal and device; otherwise it
        // is made. In both cases the registration is uploaded afterwards, on every bind.
        if (protocolVault.hasState()) {
            protocol.restore(bound.principalRef, bound.deviceRef);
        } else {
            protocol.initialize(bound.principalRef, bound.deviceRef);
        }
        messaging.register(protocol.registration());
        show(pairingState, "Paired as " + M3lyAddress.formatLine(bound.handle));
    }

    private void send(String to, String body, TransportConsent chosen) throws Exception {
        // An https address goes through openLink, which resolves the link and saves the contact. A
        // capsule link returns null and ends the send. Any other text is formatted as a line.
        String peer = to.startsWith("https://") ? openLink(to) : M3lyAddress.formatLine(to);
        if (peer == null) return;
        String conversation = conversations.get(peer);
        // First message to a peer in this activity. It consumes one of the peer's key packages (a
        // second consume fails), creates the MLS group, announces the conversation and its target
        // devices to the backend, sends the welcome and caches the ref. The cache lives only in
        // memory, so a new activity instance starts a new conversation.
        if (conversation == null) {
            JSONObject created = protocol.createConversation(
                    M3lyMessagingClient.contactForCore(messaging.consumeKeyPackage(peer)));
            conversation = created.getString("conversation_ref");
            messaging.createConversation(peer, conversation, created.getJSONArray("target_device_refs"));
            messaging.send(created.getJSONObject("welcome"));
            conversations.put(peer, conversation);
        }
        // A random UUID serves as the client message ref.
        JSONObject envelope = protocol.encryptText(conversation, body, UUID.randomUUID().toString());
        // The bridge picks a transport under the chosen consent and returns which kind delivered
        // the envelope.
        M3lyTransport.Kind via = bridge.send(
                new EncryptedEnvelope(envelope.toString().getBytes(StandardCharsets.UTF_8)), chosen);
        bubble(true, body);
        show(status, "Sent over " + via);
    }

    private void readInbox() throws Exception {
        JSONArray items = messaging.inbox();
        // A null inbox counts as zero items.
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject envelope = M3lyMessagingClient.envelopeForCore(item);
            String sender = item.optString("sender_line");
            // A welcome joins the conversation and records it under the sender's line, so replies
            // reuse it. Any other envelope is decrypted, and only application-kind results are
            // shown.
            if ("welcome".equals(envelope.getString("kind"))) {
                conversations.put(sender, protocol.joinConversation(envelope).getString("conversation_ref"));
            } else {
                JSONObject message = protocol.processEnvelope(envelope);
                if ("application".equals(message.optString("kind"))) bubble(false, sender + ": " + message.optString("body"));
            }
            // An item is acknowledged only after it was processed. An exception stops the loop
            // before this item and any later ones are acknowledged.
            messaging.acknowledge(item.getString("envelope_ref"));
        }
        // The count covers every item read, including welcomes and messages that were not shown.
        show(status, count + " envelope(s) read");
    }

    /** Resolves and saves the peer of a contact or invite link and puts its line in "to". */
    private String openLink(String raw) throws IOException {
        M3lyLink.Parsed link = M3lyLink.parse(raw);
        String line;
        switch (link.kind()) {
            case CONTACT:
                // A contact link carries a public handle, resolved to a line.
                line = messaging.resolvePublicContact(link.value());
                break;
            case INVITE:
                // An invite resolves only with its proof. The backend accepts each invite once.
                line = messaging.resolveInvite(link.value(), link.proof());
                break;
            case CAPSULE:
                show(status, "Capsule " + link.value());
                // A capsule is only displayed; returning null tells send to stop.
                return null;
            default:
                throw new IOException("Unsupported link");
        }
        // Only resolved lines reach this point. Each one is saved as a contact and placed in the
        // "To" field.
        messaging.saveContact(line);
        show(toField, line);
        show(status, "Contact saved: " + line);
        return line;
    }

    /** With NFC consent: sends this user's own invite link to a tag and opens the link it answers. */
    private void onTag(Tag tag) {
        // Consent is captured when the tag is seen, before the job is queued.
        TransportConsent chosen = consent;
        work(() -> {
            IsoDep isoDep = IsoDep.get(tag);
            // A tag without ISO-DEP support yields null.
            if (isoDep == null) throw new IOException("nfc_unavailable");
            isoDep.connect();
            try {
                // 32 random bytes make a 43-character proof. Only its SHA-256, also base64url,
                // goes to createReach, while the proof itself travels in the link fragment.
                byte[] proofBytes = new byte[32];
                random.nextBytes(proofBytes);
                String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(proofBytes);
                String proofHash = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(proof.getBytes(StandardCharsets.UTF_8)));
                String invite = "https://links.example/r/" + messaging.createReach(proofHash).getString("invite_ref")
                        + "#proof=" + proof;
                byte[] reply = bridge.bootstrapWithNfc(new IsoDepBootstrapTransport(isoDep),
                        invite.getBytes(StandardCharsets.UTF_8), chosen);
                // The tag's reply is treated as a link and opened like any other.
                openLink(new String(reply, StandardCharsets.UTF_8));
            } finally {
                // The tag connection is closed even when the exchange or link handling fails.
                isoDep.close();
            }
        });
    }

    private void applyReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC have no adapter, and reader mode is skipped.
        if (nfc == null) return;
        if (consent.nfcBootstrapEnabled()) {
            // Polls for NFC-A and NFC-B tags, and each one found goes to onTag.
            nfc.enableReaderMode(this, this::onTag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            nfc.disableReaderMode(this);
        }
    }

    private View buildScreen() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        TextView title = label("M3LY", M3lyTheme.NEON);
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        status = label("", M3lyTheme.ACCENT);
        column.addView(status);

        LinearLayout identityCard = card(column, "Identity");
        identityLine = label("…", M3lyTheme.TEXT);
        identityCard.addView(identityLine);
        identityForm = new LinearLayout(this);
        identityForm.setOrientation(LinearLayout.VERTICAL);
        identityCard.addView(identityForm);
        handleField = field(identityForm, "Handle");
        button(identityForm, "Persistent", () -> {
            String handle = handleField.getText().toString();
            // The handle is read on the UI thread before the job is queued.
            work(() -> showIdentity(identities.createPersistent(handle, System.currentTimeMillis())));
        });
        button(identityForm, "Temporary 1 h", () -> createTemporary(M3lyIdentity.TemporaryDuration.ONE_HOUR));
        button(identityForm, "Temporary 24 h", () -> createTemporary(M3lyIdentity.TemporaryDuration.TWENTY_FOUR_HOURS));
        deleteButton = button(identityCard, "Delete identity", () -> work(() -> {
            identities.deleteCurrent();
            showIdentity(null);
        }));
        // Hidden until showIdentity finds an identity.
        deleteButton.setVisibility(View.GONE);
        diagnostics = label("", M3lyTheme.MUTED);
        diagnostics.setTypeface(Typeface.MONOSPACE);
        identityCard.addView(diagnostics);

        LinearLayout deviceCard = card(column, "Device");
        pairingState = label("…", M3lyTheme.TEXT);
        deviceCard.addView(pairingState);
        button(deviceCard, "Pair this device", () -> work(() -> {
            // The pairing ref is kept for "Claim pairing". The approval page is opened in a
            // browser on the UI thread.
            DevicePairingClient.Start start = pairing.start(credentials);
            pairingRef = start.pairingRef;
            show(pairingState, "Approve in the browser, then claim: " + start.browserUrl);
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(start.browserUrl))));
        }));
        button(deviceCard, "Claim pairing", () -> work(() -> {
            // Claiming before starting fails with this message in the status line.
            if (pairingRef == null) throw new IOException("Pair this device first");
            bindProtocol(pairing.claim(credentials, pairingRef));
        }));

        LinearLayout chatCard = card(column, "Chat");
        toField = field(chatCard, "To: handle, m3ly: line or link");
        messageField = field(chatCard, "Message");
        RadioGroup consentChoice = new RadioGroup(this);
        consentChoice.setOrientation(LinearLayout.HORIZONTAL);
        // "Internet" is checked before the listener is attached, so this initial check does not
        // call it. Each option's tag carries its TransportConsent.
        option(consentChoice, "Internet", TransportConsent.disabled()).setChecked(true);
        option(consentChoice, "+ Nearby", TransportConsent.nearbyOnly());
        option(consentChoice, "+ NFC", TransportConsent.nearbyAndNfc());
        consentChoice.setOnCheckedChangeListener((group, id) -> {
            // The checked button's tag becomes the current consent.
            consent = (TransportConsent) group.findViewById(id).getTag();
            if (consent.nearbyEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (API 31) on, Bluetooth connections need this runtime permission.
                // Without it, NearbyTransport finds no peer.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
            }
            applyReaderMode();
        });
        chatCard.addView(consentChoice);
        button(chatCard, "Send", () -> {
            String to = toField.getText().toString().trim();
            String body = messageField.getText().toString();
            TransportConsent chosen = consent;
            // Text and consent are captured now, so edits made while the job waits do not change
            // what is sent.
            work(() -> send(to, body, chosen));
        });
        button(chatCard, "Inbox", () -> work(this::readInbox));
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        chatCard.addView(messages);

        ScrollView screen = new ScrollView(this);
        screen.setBackgroundColor(M3lyTheme.BG);
        screen.addView(column);
        M3lyTheme.applySystemBars(screen);
        return screen;
    }

    private void createTemporary(M3lyIdentity.TemporaryDuration duration) {
        String handle = handleField.getText().toString();
        work(() -> showIdentity(identities.createTemporary(handle, duration, System.currentTimeMillis())));
    }

    /** Runs a job on the worker; its failure is shown as its message. */
    private void work(Job job) {
        // The status is cleared when a job starts, so the line shows only this job's outcome.
        worker.execute(() -> {
            show(status, "");
            try {
                job.run();
            } catch (Exception | LinkageError failure) {
                // String.valueOf turns a null message into the text "null".
                show(status, String.valueOf(failure.getMessage()));
            }
        });
    }

    private void show(TextView view, String text) {
        runOnUiThread(() -> view.setText(text));
    }

    private void bubble(boolean outgoing, String text) {
        runOnUiThread(() -> {
            TextView view = label(text, M3lyTheme.TEXT);
            view.setBackground(M3lyTheme.bubble(outgoing, dp(14)));
            view.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outgoing bubbles align to the end and incoming ones to the start.
            params.gravity = outgoing ? Gravity.END : Gravity.START;
            params.topMargin = dp(6);
            messages.addView(view, params);
        });
    }

    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(M3lyTheme.card(dp(16)));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView heading = label(title, M3lyTheme.NEON);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(heading);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    private TextView label(String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        return view;
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine();
        field.setTextColor(M3lyTheme.TEXT);
        field.setHintTextColor(M3lyTheme.MUTED);
        parent.addView(field);
        return field;
    }

    private Button button(LinearLayout parent, String text, Runnable onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(M3lyTheme.TEXT);
        button.setBackground(M3lyTheme.primaryButton(dp(12)));
        button.setOnClickListener(view -> onClick.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        parent.addView(button, params);
        return button;
    }

    private RadioButton option(RadioGroup group, String text, TransportConsent value) {
        RadioButton option = new RadioButton(this);
        option.setId(View.generateViewId());
        option.setText(text);
        option.setTextColor(M3lyTheme.TEXT);
        option.setTag(value);
        group.addView(option);
        return option;
    }

    private int dp(int value) {
        // Converts dp to pixels. For example, at density 1.5, dp(14) = round(21.0) = 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
