/*
 * Draws score numbers onto badge bitmaps and puts the results into image views. drawBadges fills
 * the given views in order for each score that is not null. setBadge does the shared work: it
 * decodes the badge resource, makes a mutable copy, draws the centred number at a baseline from a
 * YPosition callback, and sets a top padding in dp from a Callable. The three draw methods differ
 * only in drawable, text colour, baseline fractions and padding.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.Callable;

public class BadgeHelpers {
    /**
     * Returns the text baseline in pixels from the bitmap height and the score, so each badge can
     * place its number.
     */
    interface YPosition {
         int position(int height, int score);
    }

    /**
     * Each non-null score takes the next free view, so skipped scores leave no gap. For example,
     * galmeVia null, transit 70 and bike 50 put transit in badges[0] and bike in badges[1]. The
     * list must hold at least as many views as there are non-null scores, because get is called
     * outside any try.
     */
    public static void drawBadges(Context context, List<ImageView> badges, Integer galmeVia, Integer transitScore, Integer bikeScore, final AssetManager assets){
        int badge_index = 0;
        if (galmeVia != null) {
        	badge_index++;
            drawGalmeViaBitmap(context, badges.get(badge_index - 1), galmeVia, assets);
        }
        if (transitScore != null) {
            badge_index++;
            drawTransitScoreBitmap(context, badges.get(badge_index - 1), transitScore, assets);
        }
        if (bikeScore != null) {
            badge_index++;
            drawBikeScoreBitmap(context, badges.get(badge_index - 1), bikeScore, assets);
        }
    }

    private static float getScale(Context context) {
        Resources r = context.getResources();
        return r.getDisplayMetrics().density;
    }
    
    /**
     * Any exception here is swallowed, including one from the font asset or from paddingOffset.
     * The badge may then keep its old image, or get the new image without the new padding.
     */
    private static void setBadge(Context context, int picResource, ImageView badge, int score, int color, YPosition y_position, Callable<Integer> paddingOffset, final AssetManager assets) {
        try {
            float scale = getScale(context);
            Resources r = context.getResources();
            Bitmap bmp1 = BitmapFactory.decodeResource(r, picResource);
            String text = Integer.toString(score);

            // A three-digit 100 uses 38 instead of 44 so it fits. At density 2 that gives 76 px
            // against 88 px.
            int text_offset = (score == 100) ? 38 : 44;
            Bitmap.Config bitmapConfig = bmp1.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // Passing true makes a mutable copy, which the Canvas below needs for drawing. A null
            // config falls back to ARGB_8888 so the copy has a format.
            bmp1 = bmp1.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bmp1);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setTypeface(Typeface.createFromAsset(assets, "fonts/Verdana Bold.ttf"));
            paint.setColor(color);
            paint.setTextSize((int) (text_offset * scale));
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Dividing by scale and multiplying again cancels out, so x is width/2 (integer
            // division) and y is the callback's baseline. With center alignment, x is the middle
            // of the text.
            float x = (canvas.getWidth() / 2) / scale;
            float y = y_position.position(canvas.getHeight(), score) / scale;
            canvas.drawText(text, x * scale, y * scale, paint);
            badge.setImageBitmap(bmp1);

            // Top padding in px is the offset in dp times density, rounded by the +0.5f and the
            // int cast. Offset 5 at density 1.5 gives (int) 8.0 = 8 px.
            badge.setPadding(
                    badge.getPaddingLeft(), (int) (paddingOffset.call() * getScale(context) + 0.5f),
                    badge.getPaddingRight(), badge.getPaddingBottom());
        } catch (Exception e) {
        }
    	
    }
    /**
     * White text. The baseline sits at 66% of height for 100 and 70% otherwise, and the top
     * padding is 5 dp. For a 200 px bitmap and score 85, the baseline is 140 px.
     */
    private static void drawGalmeViaBitmap(Context context, ImageView badge, int score, final AssetManager assets) {
    	setBadge(context, R.drawable.ws_badge, badge, score, Color.WHITE, new YPosition(){
    		@Override
    		public int position(int height, int score){
    			return (int) ((score == 100) ? (height * 0.66) : (height * 0.70));
    		}
    	},
    	new Callable<Integer>(){
     		@Override
     		public Integer call() {
     			return 5;
     		}
     	}, assets
    	);
    }

    /**
     * Transit and bike badges share this colour and the 69.5%/74% baseline; transit uses 2 dp of
     * top padding.
     */
    private static void drawTransitScoreBitmap(Context context, ImageView badge, int score, final AssetManager assets){
    	setBadge(context, R.drawable.ts_badge, badge, score, Color.rgb(2,69,108), new YPosition(){
    		@Override
    		public int position(int height, int score){
    			return (int) ((score == 100) ? (height * 0.695) : (height * 0.74));
    		}
        },
     	new Callable<Integer>(){
     		@Override
     		public Integer call() {
     			return 2;
     		}
     	}, assets
    	);
    }

    /**
     * Same as the transit badge except that the top padding is 0 dp.
     */
    private static void drawBikeScoreBitmap(Context context, ImageView badge, int score, final AssetManager assets){
    	setBadge(context, R.drawable.bs_badge, badge, score, Color.rgb(2,69,108), new YPosition(){
    		@Override
    		public int position(int height, int score){
    			return (int) ((score == 100) ? (height * 0.695) : (height * 0.74));
    		}
        },
     	new Callable<Integer>(){
     		@Override
     		public Integer call() {
     			return 0;
     		}
     	}, assets
    	);
    }

}
