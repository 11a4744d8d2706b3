/*
 * Shows a selectable list of servers and a bottom button that starts or stops VlessVpnService for
 * the chosen one. The view tree is built in code. Cards are rebuilt from the shared servers list
 * and selectedServerId whenever either changes, and the selection is written back to
 * VlessRepository. The cached list is shown first, then a repository fetch replaces it. Service
 * state arrives through onVpnStateChanged, which sets lastVpnState and the button label. buildUi
 * must run before any render or refresh, because those dereference the views it creates.
 */
package com.app.filmyandroydd.vpn;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.filmyandroydd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Server selection list. Each card shows: flag, name, duration badge, and
 * a selection indicator. Tap a card to select; tap the Refresh button to
 * re-fetch servers, with the button spinning while the fetch runs.
 *
 * A bottom action button (Connect / Disconnect) shows the live countdown
 * reported by VlessVpnService.
 */
public class VpnServersActivity extends AppCompatActivity implements VlessVpnService.StateListener {

    /**
     * Replaced wholesale on every fetch callback. Its order matters, because the first entry is
     * the fallback whenever the selection matches nothing.
     */
    private final List<VlessServer> servers = new ArrayList<>();
    /**
     * May hold an id that is no longer listed. renderServerCards replaces it with the first
     * server's id and persists that.
     */
    private String selectedServerId = "";

    private LinearLayout serverCardsContainer;
    private TextView actionButton;
    private ImageButton refreshButton;
    private ImageButton backButton;
    /**
     * Non-null only between startRefreshAnimation and stopRefreshAnimation, so a null check tells
     * whether a spin is running.
     */
    private ObjectAnimator refreshAnimator;

    // Last state reported by the VPN service; drives the action button style.
    private VlessVpnService.State lastVpnState = VlessVpnService.State.DISCONNECTED;

    /**
     * Carries no extras, because onCreate reads the selection and server list from VlessRepository
     * itself.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, VpnServersActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the cache before building lets the first render show cards at once, instead of
        // an empty screen until the fetch returns.
        selectedServerId = VlessRepository.getSelectedServerId(this);
        servers.addAll(VlessRepository.getCachedServers(this));

        // Must come first: renderServerCards uses serverCardsContainer and refreshServers uses
        // refreshButton, and both stay null until buildUi sets them.
        buildUi();
        renderServerCards();
        // Passing false keeps the automatic refresh quiet; only a user-triggered refresh shows the
        // cached-list toast.
        refreshServers(/* userTriggered= */ false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the service calls back only while the screen is
        // visible.
        VlessVpnService.addStateListener(this);
    }

    @Override
    protected void onStop() {
        // A fetch still in flight can call back later. Its stopRefreshAnimation call is harmless
        // then, because it checks for null.
        stopRefreshAnimation();
        VlessVpnService.removeStateListener(this);
        super.onStop();
    }

    // ---------------------------------------------------------------------
    // UI construction
    // ---------------------------------------------------------------------

    private void buildUi() {
        // Content width is capped at 520dp and centered horizontally.
        FrameLayout outer = new FrameLayout(this);
        outer.setBackgroundColor(Color.parseColor("#F8FAFC"));

        int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        int maxContentPx = dp(520);
        // Worked example: at density 2.0, dp(520) is 1040 px, so a 1080 px screen gets a 1040 px
        // column. At density 3.0, dp(520) is 1560 px and the column is the full 1080 px.
        int contentWidth = Math.min(screenWidthPx, maxContentPx);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(24));

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(contentWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.CENTER_HORIZONTAL;
        outer.addView(root, rootParams);

        // ---- Header ----
        FrameLayout header = new FrameLayout(this);

        backButton = new ImageButton(this);
        backButton.setImageResource(R.drawable.ic_chevron_left);
        backButton.setColorFilter(Color.parseColor("#0F172A"));
        backButton.setBackground(createCircleFocusBg(Color.parseColor("#E2E8F0")));
        backButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        backButton.setFocusable(true);
        backButton.setClickable(true);
        disableDefaultFocusHighlight(backButton);
        backButton.setContentDescription("Back");
        // A new drawable is built on each focus change. Focused adds a fill and a stroke;
        // unfocused drops the stroke, because a stroke color of 0 means none.
        backButton.setOnFocusChangeListener((v, hasFocus) ->
                backButton.setBackground(createCircleFocusBg(
                        hasFocus ? Color.parseColor("#DBEAFE") : Color.parseColor("#E2E8F0"),
                        hasFocus ? Color.parseColor("#0F7FFC") : 0)));
        backButton.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(40), dp(40));
        backParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        header.addView(backButton, backParams);

        // Center group: globe icon + "Сервер" + refresh icon
        LinearLayout titleGroup = new LinearLayout(this);
        titleGroup.setOrientation(LinearLayout.HORIZONTAL);
        titleGroup.setGravity(Gravity.CENTER_VERTICAL);

        ImageView titleIcon = new ImageView(this);
        titleIcon.setImageResource(R.drawable.ic_globe);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(26), dp(26));
        iconParams.rightMargin = dp(8);
        titleGroup.addView(titleIcon, iconParams);

        TextView title = new TextView(this);
        title.setText("Сервер");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#0F172A"));
        titleGroup.addView(title);

        refreshButton = new ImageButton(this);
        refreshButton.setImageResource(R.drawable.ic_refresh);
        // A base color of 0 leaves the refresh icon without a visible circle until it gains focus.
        refreshButton.setBackground(createCircleFocusBg(0));
        refreshButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        refreshButton.setFocusable(true);
        refreshButton.setClickable(true);
        disableDefaultFocusHighlight(refreshButton);
        refreshButton.setContentDescription("Refresh servers");
        refreshButton.setOnFocusChangeListener((v, hasFocus) ->
                refreshButton.setBackground(createCircleFocusBg(
                        hasFocus ? Color.parseColor("#DBEAFE") : 0,
                        hasFocus ? Color.parseColor("#0F7FFC") : 0)));
        // While a fetch runs the button is disabled, so this cannot start a second overlapping
        // fetch.
        refreshButton.setOnClickListener(v -> refreshServers(/* userTriggered= */ true));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        refreshParams.leftMargin = dp(4);
        titleGroup.addView(refreshButton, refreshParams);

        FrameLayout.LayoutParams titleGroupParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleGroupParams.gravity = Gravity.CENTER;
        header.addView(titleGroup, titleGroupParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        headerParams.bottomMargin = dp(14);
        root.addView(header, headerParams);

        // ---- Server cards container ----
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.bottomMargin = dp(16);

        serverCardsContainer = new LinearLayout(this);
        serverCardsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(serverCardsContainer);
        root.addView(scrollView, scrollParams);

        // ---- Bottom action button ----
        actionButton = new TextView(this);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionButton.setTypeface(null, Typeface.BOLD);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setFocusable(true);
        actionButton.setClickable(true);
        disableDefaultFocusHighlight(actionButton);
        actionButton.setOnClickListener(v -> onActionClicked());
        // Focus changes restyle the button from lastVpnState, so the colors stay consistent with
        // the connection state.
        actionButton.setOnFocusChangeListener((v, hasFocus) -> applyActionButtonStyle(hasFocus));

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        root.addView(actionButton, btnParams);

        setContentView(outer);
    }

    /**
     * Draws an oval fill only, with no stroke.
     */
    private GradientDrawable createCircleFocusBg(int baseColor) {
        return createCircleFocusBg(baseColor, 0);
    }

    private GradientDrawable createCircleFocusBg(int baseColor, int strokeColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(baseColor);
        // 0 acts as the "no stroke" marker, so a fully transparent stroke can never be requested.
        if (strokeColor != 0) {
            // Integer division makes the extra half dp vanish at low density. At density 1 this is
            // 2+0=2 px, at 2.0 it is 4+1=5 px, at 3.0 it is 6+1=7 px.
            bg.setStroke(dp(2) + (dp(1) / 2), strokeColor);
        }
        return bg;
    }

    private void renderServerCards() {
        // Full rebuild every time. Each card's listeners capture isSelected when the card is
        // created, so a new selection needs new cards.
        serverCardsContainer.removeAllViews();
        if (servers.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No servers available.");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            empty.setTextColor(Color.parseColor("#64748B"));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(32), 0, dp(32));
            serverCardsContainer.addView(empty);
            return;
        }
        // Make sure selectedServerId refers to a known server.
        boolean foundSelected = false;
        for (VlessServer srv : servers) {
            if (srv.id.equals(selectedServerId)) { foundSelected = true; break; }
        }
        // Example: the saved id no longer appears in a freshly fetched list. The first server
        // becomes selected, and it is stored so later launches agree.
        if (!foundSelected) {
            selectedServerId = servers.get(0).id;
            VlessRepository.setSelectedServerId(this, selectedServerId);
        }

        View focusTarget = null;
        for (VlessServer srv : servers) {
            boolean isSelected = srv.id.equals(selectedServerId);
            View card = createServerCard(srv, isSelected);
            // Starts as the first card and is overwritten by the selected one. After the repair
            // above, it ends as the selected card.
            if (focusTarget == null || isSelected) focusTarget = card;
            serverCardsContainer.addView(card);
        }
        // Auto-focus the selected card so D-pad users start in the list when
        // the activity opens, not on the back button in the header.
        if (focusTarget != null) {
            // Posting defers focus until after the freshly added views are attached, since
            // requesting focus at once may not take.
            focusTarget.post(focusTarget::requestFocus);
        }
    }

    private View createServerCard(VlessServer srv, boolean isSelected) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setClickable(true);
        card.setFocusable(true);
        disableDefaultFocusHighlight(card);
        // Cards start unfocused. The focus listener below switches to the highlighted style.
        applyCardBackground(card, isSelected, /* hasFocus= */ false);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(10);
        card.setLayoutParams(cardParams);

        // Flag
        ImageView flagView = new ImageView(this);
        // Always gets a valid drawable id, because resolveFlagDrawable falls back twice.
        flagView.setImageResource(resolveFlagDrawable(srv.country));
        LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        flagParams.rightMargin = dp(12);
        card.addView(flagView, flagParams);

        // Info column (name + duration badge)
        LinearLayout infoCol = new LinearLayout(this);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the info column absorb the spare width. This pushes the
        // status indicator to the right edge.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        TextView nameTv = new TextView(this);
        nameTv.setText(srv.name);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameTv.setTextColor(Color.parseColor("#0F172A"));
        infoCol.addView(nameTv);

        // Unlimited servers get a green badge; timed ones get a neutral gray badge.
        TextView durBadge = createMiniBadge(
                srv.getDurationLabel(),
                srv.isUnlimited() ? "#DCFCE7" : "#F1F5F9",
                srv.isUnlimited() ? "#15803D" : "#475569"
        );
        LinearLayout.LayoutParams durParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        durParams.topMargin = dp(4);
        infoCol.addView(durBadge, durParams);

        card.addView(infoCol, infoParams);

        // Status indicator: check circle for selected, hollow ring otherwise
        ImageView checkView = new ImageView(this);
        if (isSelected) {
            checkView.setImageResource(R.drawable.ic_check_circle);
        } else {
            // Unselected cards show an empty outlined circle drawn as a background, with no image.
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(dp(2), Color.parseColor("#CBD5E1"));
            checkView.setBackground(ring);
        }
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(22), dp(22));
        checkParams.leftMargin = dp(10);
        card.addView(checkView, checkParams);

        // Focus highlight and selection on click.
        card.setOnFocusChangeListener((v, hasFocus) ->
                applyCardBackground(card, isSelected, hasFocus));
        // Clicking persists the choice and re-renders. The rebuild also moves focus to the newly
        // selected card.
        card.setOnClickListener(v -> {
            selectedServerId = srv.id;
            VlessRepository.setSelectedServerId(this, srv.id);
            renderServerCards();
        });
        return card;
    }

    /**
     * Focus takes priority over selection. A focused selected card therefore looks the same as any
     * focused card.
     */
    private void applyCardBackground(LinearLayout card, boolean isSelected, boolean hasFocus) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (hasFocus) {
            bg.setColor(Color.parseColor("#DBEAFE"));
            bg.setStroke(dp(2), Color.parseColor("#0F7FFC"));
        } else if (isSelected) {
            bg.setColor(Color.parseColor("#EFF6FF"));
            // Stroke of one and a half dp, truncated: density 1 gives 1+0=1 px, 2.0 gives 2+1=3
            // px, 3.0 gives 3+1=4 px.
            bg.setStroke(dp(1) + (dp(1) / 2), Color.parseColor("#60A5FA"));
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
        }
        card.setBackground(bg);
    }

    private TextView createMiniBadge(String text, String bgHex, String textHex) {
        TextView badge = new TextView(this);
        badge.setText(text);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setTextColor(Color.parseColor(textHex));
        badge.setPadding(dp(8), dp(2), dp(8), dp(2));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgHex));
        bg.setCornerRadius(dp(6));
        badge.setBackground(bg);
        return badge;
    }

    private int resolveFlagDrawable(String countryCode) {
        // Null or empty codes map to "xx". Others are lowercased, so "DE" looks up flag_de.
        String code = (countryCode == null || countryCode.isEmpty()) ? "xx" : countryCode.toLowerCase();
        // getIdentifier returns 0 when no drawable has that name, which triggers the fallback
        // below.
        int resId = getResources().getIdentifier("flag_" + code, "drawable", getPackageName());
        if (resId == 0) {
            resId = getResources().getIdentifier("flag_xx", "drawable", getPackageName());
        }
        // Last resort when even flag_xx is absent, so the card never shows a broken image.
        return resId != 0 ? resId : R.drawable.ic_globe;
    }

    // ---------------------------------------------------------------------
    // Refresh handling
    // ---------------------------------------------------------------------

    private void startRefreshAnimation() {
        // Stopping first ensures repeated calls never leave two animators spinning the same view.
        stopRefreshAnimation();
        refreshAnimator = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f);
        refreshAnimator.setDuration(700);
        // Repeats indefinitely, one turn every 700 ms, until stopRefreshAnimation cancels it.
        refreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        refreshAnimator.setInterpolator(new LinearInterpolator());
        refreshAnimator.start();
    }

    private void stopRefreshAnimation() {
        if (refreshAnimator != null) {
            refreshAnimator.cancel();
            refreshAnimator = null;
        }
        // Cancel leaves the icon at whatever angle it reached, so it is reset upright.
        if (refreshButton != null) refreshButton.setRotation(0f);
    }

    private void refreshServers(boolean userTriggered) {
        // Disabled until the callback fires, so only one fetch is outstanding at a time.
        refreshButton.setEnabled(false);
        startRefreshAnimation();
        // The callback supplies the list and whether it came from the network. It restores the
        // button, then rebuilds the cards.
        VlessRepository.fetchServers(this, (loaded, fromNetwork) -> {
            stopRefreshAnimation();
            refreshButton.setEnabled(true);
            servers.clear();
            // A null result clears the list, so the screen shows the empty message rather than
            // stale cards.
            if (loaded != null) servers.addAll(loaded);
            renderServerCards();
            // Only an explicit refresh tells the user the list came from cache.
            if (userTriggered && !fromNetwork) {
                Toast.makeText(this, "Could not reach server; showing cached list.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Action button (Connect / Disconnect)
    // ---------------------------------------------------------------------

    private VlessServer findSelectedServer() {
        // Falls back to the first server when the id matches nothing. Returns null only for an
        // empty list.
        for (VlessServer srv : servers) {
            if (srv.id.equals(selectedServerId)) return srv;
        }
        return servers.isEmpty() ? null : servers.get(0);
    }

    private void onActionClicked() {
        // Both CONNECTING and CONNECTED make the button a stop control, matching its disconnect
        // label in those states.
        if (VlessVpnService.getCurrentState() != VlessVpnService.State.DISCONNECTED) {
            VlessVpnService.stopVpn(this);
            return;
        }
        VlessServer selected = findSelectedServer();
        if (selected == null) {
            Toast.makeText(this, "No server available.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Persisted again because findSelectedServer may have fallen back to a different server
        // than the stored id.
        VlessRepository.setSelectedServerId(this, selected.id);
        VlessVpnService.startVpn(this, selected);
    }

    @Override
    public void onVpnStateChanged(
            VlessVpnService.State state,
            String serverName,
            int remainingSeconds,
            boolean unlimited
    ) {
        lastVpnState = state;
        // Unlimited sessions show a fixed label. Otherwise the service's formatCountdown renders
        // remainingSeconds into the button text.
        if (state == VlessVpnService.State.CONNECTED) {
            String timerLabel = unlimited ? "Unlimited"
                    : VlessVpnService.formatCountdown(remainingSeconds);
            actionButton.setText("Отключиться (" + timerLabel + ")");
        } else if (state == VlessVpnService.State.CONNECTING) {
            actionButton.setText("Отключиться (Connecting...)");
        } else {
            actionButton.setText("Подключиться");
        }
        // Restyles with the current focus so a state change does not drop the focus ring.
        applyActionButtonStyle(actionButton.hasFocus());
    }

    private void applyActionButtonStyle(boolean hasFocus) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        // Red means connected, gray means connecting, and blue means disconnected. Each has a
        // darker shade while focused.
        if (lastVpnState == VlessVpnService.State.CONNECTED) {
            bg.setColor(Color.parseColor(hasFocus ? "#DC2626" : "#EF4444"));
        } else if (lastVpnState == VlessVpnService.State.CONNECTING) {
            bg.setColor(Color.parseColor(hasFocus ? "#475569" : "#64748B"));
        } else {
            bg.setColor(Color.parseColor(hasFocus ? "#0265D2" : "#0F7FFC"));
        }
        // The light blue stroke appears only while focused, as the D-pad focus cue.
        if (hasFocus) {
            bg.setStroke(dp(3), Color.parseColor("#93C5FD"));
        }
        actionButton.setBackground(bg);
    }

    private void disableDefaultFocusHighlight(View view) {
        // setDefaultFocusHighlightEnabled exists only from API 26. On older versions the default
        // highlight stays and the custom focus drawables still apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * Rounds to the nearest pixel, so dp(1) at density 2.625 gives 3 px. The half-dp sums above
     * therefore depend on density.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
