/*
 * Places a 48dp icon button on a FrameLayout that normally sits mostly off the left or right edge
 * of the screen. The user can drag it, and a tap slides it fully into view and opens a full-screen
 * panel holding a card of buttons, from which an account dialog can be opened. The touch listener
 * uses the system touch slop to tell a tap from a drag, and after a drag it snaps the button to
 * the nearer half of the root through dock. Shared state connects the methods: entryVisible gates
 * every interaction, a non-null panel means the menu is open, and dockedRight picks the edge.
 * Nothing is shown or responds until setEntryVisible(true), and destroy detaches the button.
 */
package org.brinerix.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * A draggable bubble docked at the screen edge that opens the trainer menu and
 * the account dialog. The concrete account and announcement actions are supplied
 * by the caller; this class only owns their touch interface and lifecycle.
 */
public final class AccountCenter {

    private final Activity activity;
    private final FrameLayout root;
    /**
     * Read each time the account dialog is built; the value must not be null, because isEmpty is
     * called on it.
     */
    private final Supplier<String> username;
    /**
     * Chooses the status label, and only when true is the account-switch button added.
     */
    private final BooleanSupplier connected;
    private final Runnable switchAccount;
    private final Runnable announcements;
    /**
     * Queried each time the menu or dialog is built, so the announcements button can appear or
     * vanish between openings.
     */
    private final BooleanSupplier canShowAnnouncements;
    private final ImageButton bubble;
    /**
     * Non-null exactly while the menu overlay is attached to root; toggleMenu uses this to decide
     * between opening and closing.
     */
    private FrameLayout panel;
    /**
     * Holds the most recent account dialog, so that hiding or destroying can dismiss it.
     */
    private AlertDialog accountDialog;
    /**
     * Starts false, so the button first docks at the left edge.
     */
    private boolean dockedRight;
    private boolean entryVisible = false;
    /**
     * Pointer and view positions captured on ACTION_DOWN; drag offsets are measured against them.
     */
    private float rawX;
    private float rawY;
    private float startX;
    private float startY;
    /**
     * Set once movement passes the touch slop and kept for the rest of the gesture, so a drag that
     * returns to its start still counts as a drag.
     */
    private boolean moved;
    /**
     * Re-docks the button when root is resized; destroy unregisters it from root.
     */
    private final View.OnLayoutChangeListener resizeListener;

    public AccountCenter(Activity activity, FrameLayout root, Supplier<String> username,
            BooleanSupplier connected, BooleanSupplier canShowAnnouncements, Runnable switchAccount,
            Runnable announcements) {
        this.activity = activity;
        this.root = root;
        this.username = username;
        this.connected = connected;
        this.switchAccount = switchAccount;
        this.announcements = announcements;
        this.canShowAnnouncements = canShowAnnouncements;

        bubble = new ImageButton(activity);
        // Stays hidden until setEntryVisible(true) is called.
        bubble.setVisibility(View.GONE);
        bubble.setImageDrawable(new AccountBadge());
        bubble.setBackgroundColor(Color.TRANSPARENT);
        bubble.setPadding(0, 0, 0, 0);
        bubble.setContentDescription("Expandir central da conta. Arraste para mover.");
        bubble.setOnClickListener(view -> toggleMenu());
        root.addView(bubble, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.LEFT));
        // Before layout the button is placed at -32dp, so only its right 16dp shows.
        bubble.setX(-dp(32));
        // Runs after root is laid out so its height is known; the parent check skips work if
        // destroy already detached the button. Example: root height 1000px at density 1 gives 440,
        // which falls inside [12, 940].
        root.post(() -> {
            if (bubble.getParent() == root) {
                bubble.setY(clamp(root.getHeight() * 0.44f, dp(12), root.getHeight() - dp(60)));
                dock(true, false);
                raise();
            }
        });

        // Every event is consumed while visible, so the click listener never fires on its own; a
        // gesture without a drag calls performClick on ACTION_UP instead.
        bubble.setOnTouchListener((view, event) -> {
            if (!entryVisible) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                bubble.animate().cancel();
                rawX = event.getRawX();
                rawY = event.getRawY();
                startX = view.getX();
                startY = view.getY();
                moved = false;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - rawX;
                float dy = event.getRawY() - rawY;
                if (Math.hypot(dx, dy) > ViewConfiguration.get(activity).getScaledTouchSlop()) moved = true;
                if (moved) {
                    // Starting a drag closes any open menu, because the card is positioned
                    // relative to the button.
                    removeMenu();
                    // During a drag the button is kept fully inside root, even though its docked
                    // position is partly off-screen.
                    view.setX(clamp(startX + dx, 0, root.getWidth() - view.getWidth()));
                    view.setY(clamp(startY + dy, dp(12), root.getHeight() - view.getHeight() - dp(12)));
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (moved) {
                    // The side is chosen by the button centre. Example: root width 1080, button at
                    // x 600 with width 48 gives a centre of 624, which is above 540, so it docks
                    // right.
                    dockedRight = view.getX() + view.getWidth() / 2f > root.getWidth() / 2f;
                    dock(true, true);
                } else {
                    view.performClick();
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture re-docks on the current side without re-evaluating which
                // half the button is in.
                dock(true, true);
                return true;
            }
            return false;
        });

        root.addOnLayoutChangeListener(resizeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Pure moves with an unchanged size are ignored; only a resize re-docks the button and
            // closes the menu.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            removeMenu();
            dock(true, false);
            // Pulls y back inside the new height, keeping a 12dp margin at top and bottom.
            bubble.setY(clamp(bubble.getY(), dp(12), root.getHeight() - bubble.getHeight() - dp(12)));
        });
    }

    private int dp(int value) {
        // Adds 0.5 before truncating to round to the nearest pixel. Example: 48 at density 2.75
        // gives 132.5, which becomes 132.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private float clamp(float value, float min, float max) {
        // If max is below min, max is raised to min, so the result is min. Example: clamp(5, 12,
        // 3) returns 12 rather than 3.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    private GradientDrawable background(int top, int bottom, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {top, bottom});
        drawable.setCornerRadius(dp(20));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * Produces a full-width button, 46dp tall with a 12dp top margin, for use inside the vertical
     * cards.
     */
    private Button button(String text, Runnable action) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextSize(15);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackground(background(0xFF20C6DF, 0xFF2188DB, 0xFFA0EEFF));
        btn.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        params.topMargin = dp(12);
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Hiding tears down the menu, any running slide and the account dialog, and also removes the
     * button from accessibility.
     */
    public void setEntryVisible(boolean visible) {
        entryVisible = visible;
        if (!visible) {
            removeMenu();
            bubble.animate().cancel();
            if (accountDialog != null) {
                accountDialog.dismiss();
                accountDialog = null;
            }
        }
        bubble.setVisibility(visible ? View.VISIBLE : View.GONE);
        bubble.setImportantForAccessibility(visible
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (visible) {
            dock(true, false);
            raise();
        }
    }

    /**
     * The panel is brought forward after the button so that an open menu stays above it.
     */
    public void raise() {
        if (!entryVisible) return;
        bubble.bringToFront();
        if (panel != null) panel.bringToFront();
    }

    private void removeMenu() {
        if (panel != null) {
            root.removeView(panel);
            panel = null;
        }
    }

    /**
     * When collapsed, 16dp of the button shows at either edge; when expanded, all 48dp shows. The
     * negative scaleX mirrors the badge so its chevron faces inward on the right.
     */
    private void dock(boolean collapsed, boolean animate) {
        bubble.animate().cancel();
        bubble.setScaleX(dockedRight ? -1f : 1f);
        // Example at density 1 with width 1080: right collapsed gives 1064, right expanded 1032,
        // left collapsed -32, left expanded 0. Math.max keeps x at 0 while the width is still 0.
        float target = dockedRight ? Math.max(0, root.getWidth() - dp(collapsed ? 16 : 48)) : -dp(collapsed ? 32 : 0);
        bubble.setContentDescription((collapsed ? "Expandir" : "Recolher")
                + " central da conta. Arraste para mover.");
        if (animate) bubble.animate().x(target).setDuration(180).start();
        else bubble.setX(target);
    }

    public void closeMenu() {
        removeMenu();
        dock(true, true);
    }

    /**
     * Removes the menu, dialog, button and resize listener from root; the post callback's parent
     * check then does nothing.
     */
    public void destroy() {
        removeMenu();
        bubble.animate().cancel();
        if (accountDialog != null) accountDialog.dismiss();
        root.removeView(bubble);
        root.removeOnLayoutChangeListener(resizeListener);
    }

    private void toggleMenu() {
        if (!entryVisible) return;
        // A second tap while the menu is open closes it and re-collapses the button.
        if (panel != null) {
            closeMenu();
            return;
        }
        dock(false, true);

        panel = new FrameLayout(activity);
        // The overlay fills root, so a tap anywhere outside the card closes the menu.
        panel.setOnClickListener(v -> closeMenu());
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(16), dp(18), dp(18));
        card.setElevation(dp(8));
        card.setBackground(background(0xFFEFFFFF, 0xFFFFFFFF, 0xFF86DFEB));
        // This empty listener consumes taps on the card so they do not reach the overlay and close
        // it.
        card.setOnClickListener(v -> {});
        TextView title = label("Central do Treinador", 17, 0xFF205779);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        card.addView(button("Conta", () -> {
            closeMenu();
            showAccount();
        }));
        if (canShowAnnouncements.getAsBoolean()) {
            card.addView(button("Anúncios", () -> {
                closeMenu();
                announcements.run();
            }));
        }

        // The card is at most 240dp wide and always 32dp narrower than root, so it fits on narrow
        // screens.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.min(dp(240), root.getWidth() - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card sits just beside the expanded button on the docked side. Example at density 1,
        // width 1080, docked right: 1080-48-240 = 792, within [8, 832].
        params.leftMargin = (int) clamp(dockedRight ? root.getWidth() - dp(48) - params.width : dp(48),
                dp(8), root.getWidth() - params.width - dp(8));
        // The card top is aligned 45dp above the button and kept 228dp clear of the bottom.
        // Example: button y 440 gives a top margin of 395.
        params.topMargin = (int) clamp(bubble.getY() - dp(45), dp(16), root.getHeight() - dp(228));
        panel.addView(card, params);
    }

    /**
     * The dialog is rebuilt on every call, so the name, connection state and announcement flag are
     * always current.
     */
    private void showAccount() {
        if (!entryVisible) return;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(20), dp(22), dp(22));
        card.setBackground(background(0xFFEDFCFF, 0xFFFFFFFF, 0xFFB2E8EF));

        FrameLayout header = new FrameLayout(activity);
        TextView title = label("Conta", 25, 0xFF183F58);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        TextView back = label("‹", 36, 0xFF205779);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Voltar");
        back.setOnClickListener(v -> accountDialog.dismiss());
        header.addView(back, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.LEFT));
        card.addView(header);

        String name = username.get();
        boolean signedIn = connected.getAsBoolean();
        TextView status = label(signedIn ? "Usuário conectado" : "Último usuário", 13, 0xFF57839C);
        status.setPadding(0, dp(20), 0, dp(6));
        card.addView(status);
        // An empty name shows a sign-in prompt instead, and the copy button below is only added
        // when a name exists.
        TextView user = label(name.isEmpty() ? "Entre para acessar sua conta" : name, 17, 0xFF174969);
        user.setPadding(dp(12), dp(14), dp(12), dp(14));
        user.setBackground(background(0xFFFFFFFF, 0xFFFFFFFF, 0xFF53D2E7));
        card.addView(user);
        if (!name.isEmpty()) {
            card.addView(button("Copiar usuário", () -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Usuário BrineRix", name));
                Toast.makeText(activity, "Usuário copiado", Toast.LENGTH_SHORT).show();
            }));
        }
        if (canShowAnnouncements.getAsBoolean()) {
            card.addView(button("Anúncios", () -> {
                // The account dialog closes before announcements run, so it is not left behind
                // them.
                accountDialog.dismiss();
                announcements.run();
            }));
        }
        if (signedIn) {
            // Switching goes through a second confirmation dialog; switchAccount runs only on its
            // positive button.
            card.addView(button("Trocar conta", () -> {
                accountDialog.dismiss();
                new AlertDialog.Builder(activity)
                        .setTitle("Trocar conta?")
                        .setMessage("Você voltará à entrada do jogo. Seu progresso salvo no servidor será preservado.")
                        .setNegativeButton("Continuar jogando", null)
                        .setPositiveButton("Trocar conta", (dialog, which) -> switchAccount.run())
                        .show();
            }));
        }
        accountDialog = new AlertDialog.Builder(activity).setView(card).create();
        accountDialog.show();
        // Set after show(), once the window exists, so the card's rounded corners show over a
        // transparent window.
        accountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Account icon drawn with canvas primitives on a 48x48 grid. */
    private static final class AccountBadge extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Translating and scaling map the 48-unit design grid onto the actual bounds. Example:
         * 96px bounds scale by 2.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 48f, getBounds().height() / 48f);
            paint.setShader(new LinearGradient(0, 0, 0, 48, 0xFF7EFFEE, 0xFF079CDC, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(1, 2, 46, 46, 15, 15, paint);
            // The shader is cleared first; otherwise the outline and the white figure would also
            // be painted with the gradient.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(0xFFEDFFFF);
            canvas.drawRoundRect(1, 2, 46, 46, 15, 15, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(21, 17, 5.5f, paint);
            canvas.drawRoundRect(11, 24, 31, 36, 7, 7, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // These two segments form a chevron pointing right; dock mirrors it when the button is
            // on the right edge.
            canvas.drawLine(36, 20, 40, 24, paint);
            canvas.drawLine(40, 24, 36, 28, paint);
            // Resets the shared paint to fill, so the next draw starts with a filled gradient
            // shape.
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        /**
         * Alpha and the color filter are stored on the single shared paint, and a redraw is then
         * requested.
         */
        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            // Reported as translucent because the corners outside the rounded rectangle stay
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
