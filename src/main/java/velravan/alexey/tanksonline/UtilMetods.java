/*
 * Loads a drawable resource at reduced resolution, rotates it by the given angle and scales it to
 * exactly the requested width and height.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class UtilMetods {

    static Bitmap getBitmap(Context context, int idResource, int needWidth, int needHeight, int angle){

        // A zero width or height yields null instead of a bitmap.
        if (needWidth==0 || needHeight==0) return null;
        //MATRIX
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        //OPTIMIZATION SIZE
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), idResource, options);
        // Calculate inSampleSize
        int size =Math.max(needWidth, needHeight);
        int inSampleSize = 1;
        // Raises the sample factor until both sides drop below twice the larger target side:
        // 1000x500 for 200x100 stops at 3, decoding about 333x166.
        while (options.outWidth/inSampleSize >= size*2 || options.outHeight/inSampleSize >= size*2)
            inSampleSize++;

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;
        options2.inPreferredConfig = Bitmap.Config.ARGB_4444;
        Bitmap bmImgOptimized = BitmapFactory.decodeResource(context.getResources(), idResource, options2);

        // ROTATION CREATION
        Bitmap bmImgRotated = Bitmap.createBitmap(bmImgOptimized, 0, 0, bmImgOptimized.getWidth(),  bmImgOptimized.getHeight(), matrix, true);

        //FINAL SCALING
       return  Bitmap.createScaledBitmap(bmImgRotated, needWidth, needHeight, false);
    }
}
