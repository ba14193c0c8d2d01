/*
 * Builds the game's styled widgets in code: text, input fields, outlined buttons and a modal
 * choice menu. Custom Drawables paint parchment windows, boxes and buttons from PNG assets under
 * forge-ui. Each Drawable loads its bitmaps once in its constructor. When an asset is missing, it
 * falls back to a flat color or skips that layer, so the UI still draws without assets. slice is
 * the nine-patch routine all three share; its border sizes are scaled by display density times a
 * per-drawable factor. menu ties it together as a Dialog with a window panel, a heading and one
 * button per option.
 */
package dev.belsatia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class GameUi {
    /**
     * Receives the zero-based position of the chosen option in the array passed to menu.
     */
    interface Pick {
        void picked(int index);
    }

    /**
     * WindowFace's border factor is multiplied by display density, so at density 2 a 40 px source
     * border is drawn 48 px wide.
     */
    private static final float WINDOW_SCALE = 0.6F;
    static final int INK = Color.rgb(43, 27, 14);
    static final int INK_SOFT = Color.rgb(107, 85, 58);
    static final int GOOD = Color.rgb(43, 120, 52);
    static final int BAD = Color.rgb(176, 52, 38);
    static final int CREAM = Color.rgb(255, 244, 214);
    static final int NIGHT = Color.rgb(22, 16, 12);
    static final int GREEN_BUTTON = Color.rgb(58, 138, 46);
    static final int ORANGE_BUTTON = Color.rgb(216, 86, 28);
    static final Typeface FONT = Typeface.create(Typeface.SERIF, Typeface.BOLD);

    private GameUi() {
    }

    /**
     * Converts density-independent units to pixels rounded to the nearest; at density 2.75, 30 dp
     * gives 82.5, which rounds to 83.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A missing file, read error or decode failure all give null, and every caller checks for it
     * before drawing.
     */
    static Bitmap bitmap(Context context, String name) {
        try (InputStream in = context.getAssets().open("forge-ui/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // Draws the bitmap as a nine-patch: fixed source borders mapped to the
    // given destination border sizes, the middle stretched.
    static void slice(
            Canvas canvas,
            Bitmap source,
            Rect bounds,
            int sourceLeft,
            int sourceTop,
            int sourceRight,
            int sourceBottom,
            float destLeft,
            float destTop,
            float destRight,
            float destBottom,
            Paint paint) {
        // Source cut points per axis: the edge, the end of the first border, the start of the last
        // border, and the other edge. The three gaps between them are border, stretched middle and
        // border.
        int[] sx = {
            0, sourceLeft, source.getWidth() - sourceRight, source.getWidth()
        };
        int[] sy = {
            0, sourceTop, source.getHeight() - sourceBottom, source.getHeight()
        };
        // Destination cut points use the caller's border sizes, so the corners keep their size
        // while the middle stretches to fill the bounds.
        float[] dx = {
            bounds.left, bounds.left + destLeft,
            bounds.right - destRight, bounds.right
        };
        float[] dy = {
            bounds.top, bounds.top + destTop,
            bounds.bottom - destBottom, bounds.bottom
        };
        Rect source9 = new Rect();
        RectF target9 = new RectF();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Skips any cell whose source or destination span is empty or inverted. For
                // example, a 40-wide destination with 24 px borders puts dx[2] at left+16, before
                // dx[1] at left+24, so the middle column is dropped while the corners overlap.
                if (sx[column + 1] <= sx[column]
                        || sy[row + 1] <= sy[row]
                        || dx[column + 1] <= dx[column]
                        || dy[row + 1] <= dy[row]) {
                    continue;
                }
                source9.set(sx[column], sy[row], sx[column + 1], sy[row + 1]);
                target9.set(
                        dx[column], dy[row], dx[column + 1], dy[row + 1]
                );
                canvas.drawBitmap(source, source9, target9, paint);
            }
        }
    }

    static Drawable window(Context context) {
        return new WindowFace(context);
    }

    /**
     * The bottom padding is larger than the top because WindowFace's frame has a deeper bottom
     * border (60 versus 30 source pixels).
     */
    static void padWindow(Context context, View view) {
        view.setPadding(
                dp(context, 30),
                dp(context, 28),
                dp(context, 30),
                dp(context, 34)
        );
    }

    static Drawable box(Context context, int fill) {
        return new Box(context, fill);
    }

    /**
     * The touch listener only toggles the pressed shade and returns false, so normal click
     * handling still runs and calls the given listener.
     */
    static TextView button(
            Context context,
            String label,
            int fill,
            View.OnClickListener click) {
        TextView button = new OutlinedText(context, Color.argb(224, 32, 16, 4));
        ButtonFace face = new ButtonFace(context, fill);
        button.setBackground(face);
        button.setText(label);
        button.setTextColor(CREAM);
        button.setTextSize(17);
        button.setTypeface(FONT);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        // The extra bottom padding lifts the text off the face, whose inner area is inset more at
        // the bottom.
        button.setPadding(
                dp(context, 18),
                dp(context, 8),
                dp(context, 18),
                dp(context, 12)
        );
        button.setClickable(true);
        button.setOnClickListener(click);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_UP and ACTION_CANCEL both clear the shade, so a finished or interrupted
                // gesture never leaves the button looking pressed.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    face.setPressed(true);
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL) {
                    face.setPressed(false);
                }
                return false;
            }
        });
        return button;
    }

    /**
     * The size is in sp. Bold uses the shared FONT; otherwise a normal serif typeface is created
     * on each call.
     */
    static TextView text(
            Context context,
            String value,
            float size,
            int color,
            boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(
                bold ? FONT : Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        );
        return view;
    }

    static TextView heading(Context context, String value, float size) {
        TextView view = text(context, value, size, INK, true);
        view.setPadding(0, dp(context, 4), 0, dp(context, 6));
        return view;
    }

    /**
     * inputType is passed through unchanged, so the caller picks the keyboard and any masking. The
     * background is a translucent tan rounded box with a brown border.
     */
    static EditText field(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        field.setTextColor(INK);
        field.setHintTextColor(Color.argb(160, 107, 85, 58));
        field.setTextSize(16);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(96, 176, 138, 74));
        drawable.setStroke(dp(context, 2), Color.rgb(90, 64, 36));
        drawable.setCornerRadius(dp(context, 6));
        field.setBackground(drawable);
        field.setPadding(
                dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10)
        );
        return field;
    }

    static void page(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(NIGHT));
    }

    /**
     * The screen width less 16 dp, capped at 640 dp. A 720 px screen at density 2 gives min(688,
     * 1280) = 688.
     */
    static int windowWidth(Context context) {
        return Math.min(
                context.getResources().getDisplayMetrics().widthPixels - dp(context, 16),
                dp(context, 640)
        );
    }

    static void menu(
            Activity activity,
            String title,
            String[] options,
            Pick pick) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(window(activity));
        padWindow(activity, panel);
        TextView heading = heading(activity, title, 19);
        heading.setGravity(Gravity.CENTER);
        panel.addView(heading);
        // An empty options array yields a dialog with only the heading and no buttons.
        for (int i = 0; i < options.length; i++) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.topMargin = dp(activity, 10);
            String label = options[i];
            final int index = i;
            // The first option is always orange. With three or more options the second is orange
            // as well, and the rest are green; with exactly two, the second is green.
            int fill = i == 0 || (options.length > 2 && i == 1)
                    ? ORANGE_BUTTON
                    : GREEN_BUTTON;
            panel.addView(button(activity, label, fill, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before pick runs, so the callback sees it already
                    // closed.
                    dialog.dismiss();
                    pick.picked(index);
                }
            }), parameters);
        }
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the frame's irregular edges and corners show
            // without the default dialog panel behind them.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is windowWidth capped again at 420 dp, and the height follows the content.
            window.setLayout(
                    Math.min(windowWidth(activity), dp(activity, 420)),
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
        dialog.show();
    }

    /**
     * Draws the text twice: first stroked 3 dp wide in the outline color, then filled in the
     * normal color. Because the stroke is centred on the glyph edge, about 1.5 dp of outline shows
     * outside each glyph.
     */
    static final class OutlinedText extends TextView {
        private final int outline;
        private final float width;

        OutlinedText(Context context, int outlineColor) {
            super(context);
            outline = outlineColor;
            width = dp(context, 3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int fill = getCurrentTextColor();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(width);
            getPaint().setStrokeJoin(Paint.Join.ROUND);
            // TextView paints with its current text color, so the color is swapped for the stroke
            // pass. The fill color, read beforehand, is restored for the second pass.
            setTextColor(outline);
            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(fill);
            super.onDraw(canvas);
        }
    }

    /**
     * Parchment panel painted in three layers: a tinted tiled paper texture, a nine-slice frame,
     * and four corner ornaments, the left ones mirrored.
     */
    private static final class WindowFace extends Drawable {
        private final Paint paper = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Bitmap frame;
        private final Bitmap top;
        private final Bitmap bottom;
        private final float scale;

        WindowFace(Context context) {
            // Every asset border below is in source pixels times this scale; at density 3 the
            // factor is 1.8.
            scale = context.getResources().getDisplayMetrics().density * WINDOW_SCALE;
            frame = bitmap(context, "window_frame");
            top = bitmap(context, "corner_top");
            bottom = bitmap(context, "corner_bottom");
            Bitmap texture = bitmap(context, "window_bg");
            // The MULTIPLY filter tints the tiled texture toward cream. Without the texture the
            // paper is a flat cream fill of a similar tone.
            if (texture != null) {
                paper.setShader(new BitmapShader(
                        texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
                ));
                paper.setColorFilter(new PorterDuffColorFilter(
                        Color.rgb(244, 226, 182), PorterDuff.Mode.MULTIPLY
                ));
            } else {
                paper.setColor(Color.rgb(241, 228, 192));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The paper is inset so that it sits under the frame rather than past its outer edge;
            // the bottom inset is larger to match the deeper bottom border.
            canvas.drawRect(
                    bounds.left + scale * 20,
                    bounds.top + scale * 16,
                    bounds.right - scale * 20,
                    bounds.bottom - scale * 26,
                    paper
            );
            if (frame != null) {
                // The frame borders of 40, 30, 40 and 60 source pixels are drawn at the same
                // numbers times scale, keeping the asset's proportions at any panel size.
                slice(canvas, frame, bounds,
                        40, 30, 40, 60,
                        scale * 40, scale * 30, scale * 40, scale * 60,
                        plain);
            }
            // Corners are drawn only when both images loaded. The top image's size is used for all
            // four, so the bottom image is stretched to that size.
            if (top != null && bottom != null) {
                float width = top.getWidth() * scale;
                float height = top.getHeight() * scale;
                float inset = scale * 6;
                // The unmirrored copies go on the right, and the left corners are the same images
                // flipped.
                corner(canvas, top,
                        bounds.right - width - inset, bounds.top + inset,
                        width, height, false);
                corner(canvas, top,
                        bounds.left + inset, bounds.top + inset,
                        width, height, true);
                corner(canvas, bottom,
                        bounds.right - width - inset,
                        bounds.bottom - height - scale * 14,
                        width, height, false);
                corner(canvas, bottom,
                        bounds.left + inset,
                        bounds.bottom - height - scale * 14,
                        width, height, true);
            }
        }

        /**
         * Stretches the bitmap into the given rectangle. When mirrored, the canvas is flipped
         * horizontally about the rectangle's vertical centre line, so the image lands in the same
         * place but reversed; save and restore limit the flip to this draw.
         */
        private void corner(
                Canvas canvas,
                Bitmap bitmap,
                float left,
                float top,
                float width,
                float height,
                boolean mirrored) {
            canvas.save();
            if (mirrored) {
                canvas.scale(-1, 1, left + width / 2, 0);
            }
            canvas.drawBitmap(
                    bitmap, null,
                    new RectF(left, top, left + width, top + height),
                    plain
            );
            canvas.restore();
        }

        /**
         * Alpha and color filters set from outside are ignored here and in the other drawables,
         * which always draw at full strength.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rounded fill with an optional bitmap frame. Its scale is density times 0.4, so a 21 px frame
     * border becomes 16.8 px at density 2.
     */
    private static final class Box extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Bitmap frame;
        private final float scale;
        private final float radius;

        Box(Context context, int color) {
            scale = context.getResources().getDisplayMetrics().density * 0.4F;
            radius = dp(context, 8);
            frame = bitmap(context, "box_frame");
            fill.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF inner = new RectF(
                    bounds.left + scale * 3,
                    bounds.top + scale * 3,
                    bounds.right - scale * 3,
                    bounds.bottom - scale * 3
            );
            // The fill goes down first so the frame covers its edge; without the frame asset only
            // the rounded fill shows.
            canvas.drawRoundRect(inner, radius, radius, fill);
            if (frame != null) {
                slice(canvas, frame, bounds,
                        21, 21, 21, 21,
                        scale * 21, scale * 21, scale * 21, scale * 21,
                        plain);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Button background drawn in layers: a color-tinted nine-slice body, a highlight-to-shadow
     * gradient, a faint tiled pattern, a frame, and a dark overlay while pressed.
     */
    private static final class ButtonFace extends Drawable {
        private final Paint tinted = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint plain = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint wave = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Bitmap body;
        private final Bitmap frame;
        private final Bitmap pattern;
        private final int color;
        private final float scale;
        private final float radius;
        private boolean pressed;

        ButtonFace(Context context, int color) {
            this.color = color;
            scale = context.getResources().getDisplayMetrics().density * 0.5F;
            radius = dp(context, 7);
            body = bitmap(context, "btn_bg");
            frame = bitmap(context, "btn_frame");
            pattern = bitmap(context, "btn_pattern");
            if (pattern != null) {
                // The pattern repeats horizontally and is clamped vertically, so beyond its height
                // the edge rows stretch instead of repeating. Alpha 56 of 255 keeps it faint.
                wave.setShader(new BitmapShader(
                        pattern, Shader.TileMode.REPEAT,
                        Shader.TileMode.CLAMP));
                wave.setAlpha(56);
            }
        }

        /**
         * It invalidates only on a real change, so repeated events with the same state cause no
         * redraw.
         */
        void setPressed(boolean value) {
            if (pressed != value) {
                pressed = value;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // MULTIPLY tints the body with the button color: white pixels take the color and
            // darker pixels darken it. The filter is rebuilt on every draw.
            tinted.setColorFilter(new PorterDuffColorFilter(
                    color, PorterDuff.Mode.MULTIPLY));
            if (body != null) {
                slice(canvas, body, bounds,
                        10, 20, 14, 20,
                        scale * 10, scale * 20, scale * 14, scale * 20,
                        tinted);
            }
            // The inner face is shared by the gradient, the pattern and the pressed overlay. It is
            // inset 9 units on three sides and 12 at the bottom.
            RectF inner = new RectF(
                    bounds.left + scale * 9,
                    bounds.top + scale * 9,
                    bounds.right - scale * 9,
                    bounds.bottom - scale * 12
            );
            // The gradient runs from a light highlight at the top, through clear at the middle, to
            // a shadow at the bottom. It is rebuilt per draw because inner depends on the bounds.
            shade.setShader(new LinearGradient(
                    0, inner.top, 0, inner.bottom,
                    new int[]{0x55FFFFFF, 0x00FFFFFF, 0x66000000},
                    new float[]{0, 0.5F, 1}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(inner, radius, radius, shade);
            if (pattern != null) {
                canvas.save();
                canvas.clipRect(inner);
                // The translation anchors the pattern shader at the face's left edge, a tenth of
                // the way down; the clip keeps the tiles inside the inner face.
                canvas.translate(inner.left, inner.top + inner.height() * 0.1F);
                canvas.drawRect(
                        0, 0, inner.width(),
                        inner.height(), wave);
                canvas.restore();
            }
            if (frame != null) {
                slice(canvas, frame, bounds,
                        8, 8, 8, 8,
                        scale * 8, scale * 8, scale * 8, scale * 8,
                        plain);
            }
            if (pressed) {
                // The gradient shader must be cleared or it would override the flat color; the
                // next draw rebuilds it. The color goes back to opaque after, because the paint's
                // alpha also scales the gradient.
                shade.setShader(null);
                shade.setColor(0x55000000);
                canvas.drawRoundRect(inner, radius, radius, shade);
                shade.setColor(0xFF000000);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
