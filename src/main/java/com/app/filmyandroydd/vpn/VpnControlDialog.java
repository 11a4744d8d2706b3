/*
 * Builds a bottom-sheet dialog entirely in code that lists VLESS servers as selectable cards above
 * one action button, which starts or stops VlessVpnService. The constructor builds the view tree
 * once. show() registers the dialog as a service state listener and renders the cards, and
 * dismissal unregisters it, so each show is paired with a dismiss. The servers list and
 * selectedServerId are shared by rendering, refresh and the action button, and every selection
 * change is also written through VlessRepository. The refresh button replaces the list from
 * VlessRepository.fetchServers and hands the result to the optional ServersChangedListener.
 */
package com.app.filmyandroydd.vpn;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.filmyandroydd.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Modal bottom sheet displaying the available VLESS servers (server-driven via
 * {@link VlessRepository}) and the central Connect / Disconnect button. Can be
 * opened from any Activity that calls {@link #show()}.
 */
public class VpnControlDialog implements VlessVpnService.StateListener {

    /**
     * Called after a refresh has replaced the list; it receives the dialog's own live list, which
     * the next refresh clears and refills in place.
     */
    public interface ServersChangedListener {
        void onServersLoaded(List<VlessServer> servers);
    }

    private final Context context;
    private final BottomSheetDialog dialog;
    /**
     * Owned by the dialog; the constructor copies the caller's entries in, so later clear() calls
     * here never touch the caller's list.
     */
    private final List<VlessServer> servers = new ArrayList<>();
    private final ServersChangedListener serversChangedListener;

    /**
     * Overwritten in the constructor with the stored id, which may name a server no longer listed;
     * renderServerCards repairs that case.
     */
    private String selectedServerId = "";
    private LinearLayout serverCardsContainer;
    private ImageButton refreshButton;
    private Button actionButton;
    /**
     * Non-null only while the refresh icon is spinning.
     */
    private ObjectAnimator refreshAnimator;

    public VpnControlDialog(Context context, List<VlessServer> initialServers,
                            ServersChangedListener listener) {
        this.context = context;
        this.serversChangedListener = listener;
        if (initialServers != null) servers.addAll(initialServers);
        selectedServerId = VlessRepository.getSelectedServerId(context);

        dialog = new BottomSheetDialog(context);
        buildUi();

        // The material sheet container has its own background, which would hide the rounded top
        // corners drawn on root, so it is made transparent once the sheet view exists.
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Undoes what show() registered; without removal the service would keep calling
        // onVpnStateChanged on a dismissed dialog.
        dialog.setOnDismissListener(d -> {
            stopRefreshAnimation();
            VlessVpnService.removeStateListener(this);
        });
    }

    public void show() {
        // Registering first matters because buildUi gives the action button no text or background,
        // and only onVpnStateChanged sets them.
        VlessVpnService.addStateListener(this);
        renderServerCards();
        dialog.show();
    }

    private void buildUi() {
        int hp = dp(20), vp = dp(12), vpBottom = dp(24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(hp, vp, hp, vpBottom);
        root.setClipToOutline(true);
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#F8FAFC"));
        float radius = dp(24);
        // GradientDrawable takes eight values as x/y radius pairs for top-left, top-right,
        // bottom-right and bottom-left, so only the two top corners get the 24dp rounding.
        rootBg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        root.setBackground(rootBg);

        // A 40x4dp rounded bar centered above the header, styled as a drag handle.
        View handle = new View(context);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Color.parseColor("#CBD5E1"));
        handleBg.setCornerRadius(dp(4));
        handle.setBackground(handleBg);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(16);
        root.addView(handle, handleLp);

        // A RelativeLayout with CENTER_IN_PARENT keeps the icon, title and refresh group centered
        // within the full-width 42dp row.
        RelativeLayout headerRow = new RelativeLayout(context);

        LinearLayout centerGroup = new LinearLayout(context);
        centerGroup.setOrientation(LinearLayout.HORIZONTAL);
        centerGroup.setGravity(Gravity.CENTER_VERTICAL);

        ImageView globeIcon = new ImageView(context);
        globeIcon.setImageResource(R.drawable.ic_globe);
        LinearLayout.LayoutParams globeLp = new LinearLayout.LayoutParams(dp(26), dp(26));
        globeLp.rightMargin = dp(8);
        centerGroup.addView(globeIcon, globeLp);

        TextView title = new TextView(context);
        title.setText("Servers");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#0F172A"));
        centerGroup.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshButton = new ImageButton(context);
        refreshButton.setImageResource(R.drawable.ic_refresh);
        refreshButton.setBackground(null);
        refreshButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        refreshButton.setContentDescription("Refresh servers");
        refreshButton.setOnClickListener(v -> refreshServers());
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(dp(34), dp(34));
        refreshLp.leftMargin = dp(4);
        centerGroup.addView(refreshButton, refreshLp);

        RelativeLayout.LayoutParams centerGroupLp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerGroupLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        headerRow.addView(centerGroup, centerGroupLp);

        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        headerLp.bottomMargin = dp(14);
        root.addView(headerRow, headerLp);

        // The list keeps a fixed 240dp height whatever the number of servers, so the action button
        // stays in the same place.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        // Fixed-height list; additional servers scroll inside it.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(240));
        listLp.bottomMargin = dp(16);
        serverCardsContainer = new LinearLayout(context);
        serverCardsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(serverCardsContainer);
        root.addView(scrollView, listLp);

        actionButton = new Button(context);
        actionButton.setAllCaps(false);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionButton.setTypeface(null, Typeface.BOLD);
        actionButton.setTextColor(Color.WHITE);
        // Removing the state list animator drops the default press elevation change, so the flat
        // custom background set later has no shadow.
        actionButton.setStateListAnimator(null);
        actionButton.setOnClickListener(v -> onActionClicked());
        root.addView(actionButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        dialog.setContentView(root);
    }

    /**
     * Rebuilds every card from scratch from the servers list; it runs on show, after a refresh and
     * after each card click. When the list is empty it shows a message and returns early, leaving
     * selectedServerId untouched.
     */
    private void renderServerCards() {
        serverCardsContainer.removeAllViews();
        if (servers.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No servers available.");
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            empty.setTextColor(Color.parseColor("#64748B"));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(24), 0, dp(24));
            serverCardsContainer.addView(empty);
            return;
        }

        // Fall back to the first server when the stored selection is no longer listed.
        boolean foundSelected = false;
        for (VlessServer s : servers) {
            if (s.id.equals(selectedServerId)) {
                foundSelected = true;
                break;
            }
        }
        if (!foundSelected) {
            // Example: stored id "b" with servers [a, c] selects a and persists a, so the card
            // check mark and the server used by Connect agree.
            selectedServerId = servers.get(0).id;
            VlessRepository.setSelectedServerId(context, selectedServerId);
        }

        // Second pass, run only after the selection is known to match a listed server, so exactly
        // one card is drawn as selected.
        for (VlessServer s : servers) {
            boolean isSelected = s.id.equals(selectedServerId);
            serverCardsContainer.addView(createServerCard(s, isSelected));
        }
    }

    private View createServerCard(VlessServer s, boolean isSelected) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setClickable(true);
        card.setFocusable(true);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(dp(14));
        if (isSelected) {
            cardBg.setColor(Color.parseColor("#EFF6FF"));
            // Integer arithmetic: at density 3, dp(1) is 3, giving 3 + 1 = 4px; at density 1 it is
            // 1 + 0 = 1px, the same as an unselected card.
            cardBg.setStroke(dp(1) + dp(1) / 2, Color.parseColor("#0F7FFC"));
        } else {
            cardBg.setColor(Color.WHITE);
            cardBg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
        }
        card.setBackground(cardBg);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(10);
        card.setLayoutParams(cardLp);

        ImageView flagView = new ImageView(context);
        // resolveFlagDrawable always returns a usable id, so an unknown country still shows an
        // image.
        flagView.setImageResource(resolveFlagDrawable(s.country));
        LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(dp(42), dp(42));
        flagLp.rightMargin = dp(12);
        card.addView(flagView, flagLp);

        LinearLayout infoCol = new LinearLayout(context);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes the text column take all width left between the 42dp flag
        // and the 22dp check mark.
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        TextView nameTv = new TextView(context);
        nameTv.setText(s.name);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameTv.setTextColor(Color.parseColor("#0F172A"));
        infoCol.addView(nameTv);

        // The badge's text comes from getDurationLabel, and its colors switch on isUnlimited(), so
        // unlimited servers get a distinct badge.
        TextView durBadge = createMiniBadge(s.getDurationLabel(),
            s.isUnlimited() ? "#DCFCE7" : "#F1F5F9",
            s.isUnlimited() ? "#15803D" : "#475569");
        LinearLayout.LayoutParams durLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        durLp.topMargin = dp(4);
        infoCol.addView(durBadge, durLp);
        card.addView(infoCol, infoLp);

        ImageView checkView = new ImageView(context);
        // A selected card shows the check icon; an unselected one shows an empty 2dp ring in the
        // same 22dp slot, keeping card widths equal.
        if (isSelected) {
            checkView.setImageResource(R.drawable.ic_check_circle);
        } else {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(dp(2), Color.parseColor("#CBD5E1"));
            checkView.setBackground(ring);
        }
        LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(dp(22), dp(22));
        checkLp.leftMargin = dp(10);
        card.addView(checkView, checkLp);

        // Clicking persists the choice and redraws the whole list rather than restyling two cards,
        // so the old and new selection update together.
        card.setOnClickListener(v -> {
            selectedServerId = s.id;
            VlessRepository.setSelectedServerId(context, s.id);
            renderServerCards();
        });
        return card;
    }

    private TextView createMiniBadge(String text, String bgHex, String textHex) {
        TextView badge = new TextView(context);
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

    /** Looks up "flag_<code>", then "flag_xx", and finally falls back to the globe icon. */
    private int resolveFlagDrawable(String countryCode) {
        // Null or empty codes map to "xx". Lowercasing with Locale.ROOT turns "DE" into "flag_de"
        // whatever the device locale. getIdentifier returns 0 when no such drawable exists, which
        // drives both fallbacks below.
        String code = (countryCode != null && !countryCode.isEmpty())
            ? countryCode.toLowerCase(Locale.ROOT) : "xx";
        int resId = context.getResources().getIdentifier(
            "flag_" + code, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier(
                "flag_xx", "drawable", context.getPackageName());
        }
        return resId != 0 ? resId : R.drawable.ic_globe;
    }

    /**
     * Any running animator is cancelled first so repeated starts never stack. The icon makes one
     * linear turn every 700ms and repeats until stopped.
     */
    private void startRefreshAnimation() {
        stopRefreshAnimation();
        refreshAnimator = ObjectAnimator.ofFloat(refreshButton, View.ROTATION, 0f, 360f);
        refreshAnimator.setDuration(700);
        refreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        refreshAnimator.setInterpolator(new LinearInterpolator());
        refreshAnimator.start();
    }

    /**
     * Resetting the rotation keeps an animation cancelled mid-turn from leaving the icon tilted.
     */
    private void stopRefreshAnimation() {
        if (refreshAnimator != null) {
            refreshAnimator.cancel();
            refreshAnimator = null;
        }
        if (refreshButton != null) refreshButton.setRotation(0f);
    }

    /**
     * Disabling the button blocks a second fetch from this dialog while one is pending. In the
     * callback the list is cleared even when loaded is null, so a null result renders the empty
     * message. A result with fromNetwork false is still shown but adds a toast saying it came from
     * cache.
     */
    private void refreshServers() {
        refreshButton.setEnabled(false);
        startRefreshAnimation();
        VlessRepository.fetchServers(context, (loaded, fromNetwork) -> {
            stopRefreshAnimation();
            refreshButton.setEnabled(true);
            servers.clear();
            if (loaded != null) servers.addAll(loaded);
            renderServerCards();
            if (serversChangedListener != null) {
                serversChangedListener.onServersLoaded(servers);
            }
            if (!fromNetwork) {
                Toast.makeText(context, "Could not reach server; showing cached list.",
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors the fallback in renderServerCards: the stored selection if listed, else the first
     * server, or null only when the list is empty.
     */
    private VlessServer findSelectedServer() {
        for (VlessServer s : servers) {
            if (s.id.equals(selectedServerId)) return s;
        }
        return servers.isEmpty() ? null : servers.get(0);
    }

    private void onActionClicked() {
        // Any state other than DISCONNECTED stops the service, so the same button cancels a
        // connection still in progress as well as ending a live one.
        if (VlessVpnService.getCurrentState() != VlessVpnService.State.DISCONNECTED) {
            VlessVpnService.stopVpn(context);
            return;
        }
        VlessServer s = findSelectedServer();
        if (s == null) {
            Toast.makeText(context, "No server available.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Persists the server actually used, which may be the first-server fallback rather than
        // the previous selection.
        VlessRepository.setSelectedServerId(context, s.id);
        VlessVpnService.startVpn(context, s);
    }

    // VlessVpnService.StateListener

    @Override
    public void onVpnStateChanged(VlessVpnService.State state, String serverName,
                                  int remainingSeconds, boolean unlimited) {
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(dp(14));

        // CONNECTED shows a countdown from formatCountdown(remainingSeconds), or "Unlimited" when
        // the unlimited flag is set. CONNECTING keeps the button as a stop action. Every other
        // state falls to Connect.
        if (state == VlessVpnService.State.CONNECTED) {
            String timer = unlimited ? "Unlimited"
                : VlessVpnService.formatCountdown(remainingSeconds);
            actionButton.setText("Disconnect (" + timer + ")");
            btnBg.setColor(Color.parseColor("#EF4444"));

        } else if (state == VlessVpnService.State.CONNECTING) {
            actionButton.setText("Disconnect (Connecting...)");
            btnBg.setColor(Color.parseColor("#64748B"));

        } else {
            actionButton.setText("Connect");
            btnBg.setColor(Color.parseColor("#0F7FFC"));
        }
        // A fresh drawable is built and set on every callback, so no background state carries over
        // between states.
        actionButton.setBackground(btnBg);
    }

    /**
     * Converts dp to whole pixels with Math.round; for example, 20dp at density 2.625 is 52.5 and
     * becomes 53px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            context.getResources().getDisplayMetrics()));
    }
}
