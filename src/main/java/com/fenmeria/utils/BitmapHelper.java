package com.fenmeria.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that load contact photos as Bitmaps, optionally reduced to requested pixel
 * dimensions. They return null rather than throwing when a photo can't be opened or decoded.
 */
public class BitmapHelper {
    // Loads Bitmaps from contact info that have been resized to fit within given dimensions
    private static Bitmap loadBitmapFromURIWithDimensions(Context context, Uri uri, int widthPx, int heightPx) {
        Bitmap result = null;
        // if width <= 0 or height <= 0 call existing method with returnHiResCounterPart
        if (widthPx <=0 || heightPx <= 0) {
            // A non-positive width or height means no target size, so the high-resolution photo is
            // decoded at full size.
            result = loadBitmapFromURI(context, uri, true);
        } else {        
            ContentResolver contentResolver = context.getContentResolver();
            InputStream istream = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // The overload with the boolean exists from API 14 on and asks for the
                // high-resolution photo. Older releases only offer the default photo.
                istream = Contacts.openContactPhotoInputStream(contentResolver, uri, true);
            }
            else
            {
                istream = Contacts.openContactPhotoInputStream(contentResolver, uri);
            }
            
            if (istream != null)
            {
                // Decode bounds to get details of the image and calculate the scale
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels. It
                // consumes the stream, so the stream is closed here and reopened for the real
                // decode.
                BitmapFactory.decodeStream(istream, null, options);
                
                try
                {
                    istream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        
                options.inSampleSize = 1;
        
                int photoHeight = options.outHeight;
                int photoWidth = options.outWidth;
                        
                // Doubles the sample size while the halved image still covers both requested
                // dimensions. For example, a 720x720 photo with a 100x100 request gives 2 (360),
                // then 4 (180), and stops before 8 (90). It is decoded at about 180x180.
                while (true) 
                {
                    if (photoHeight/(options.inSampleSize*2) >= heightPx && photoWidth/(options.inSampleSize*2) >= widthPx)
                    {
                        options.inSampleSize *= 2;
                    }
                    else 
                    {
                        break;
                    }
                    
                }
                
                // The photo may have gone away since the first open. A null stream leaves result
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    istream = Contacts.openContactPhotoInputStream(contentResolver, uri, true);
                }
                else
                {
                    istream = Contacts.openContactPhotoInputStream(contentResolver, uri);
                }
                
                if (istream != null) 
                {
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    result = BitmapFactory.decodeStream(istream, null, options);
                    try 
                    {
                        istream.close();
                    }
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }                                        
                }
            }
        }
        return result;
    }
    
    private static Bitmap loadBitmapFromFileDesc(Context context, FileDescriptor fileDescriptor)
    {
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
    }
    
    /**
     * Returns a rounded avatar drawable, sized in a minimal format
     * @param context
     * @param cursor
     * @param reqWidth requested width in pixels
     * @param reqHeight requested height in pixels
     * @return the rounded drawable, or null if no photo could be loaded
     */
    public static RoundedAvatarDrawable loadRoundedAvatarDrawableFromCursorWithDimensions(Context context, Cursor cursor, int reqWidth, int reqHeight)
    {
        RoundedAvatarDrawable rbd = null;
        Bitmap bmp = loadAvatarDrawableFromCursorWithDimensions(context, cursor, reqWidth, reqHeight);
        
        
        if (bmp != null)
        {
            try
            {
                rbd = new RoundedAvatarDrawable(bmp);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        return rbd;
    }
    
    /**
     * Returns a minimally sized bitmap based on user.
     * On SDK 11 and later the thumbnail URI of the cursor row is used;
     * earlier versions load the photo of the contact with the row's id.
     * Returns null if no photo is found.
     * @param context
     * @param cursor
     * @return A resized avatar bitmap, or null.
     */
    public static Bitmap loadAvatarDrawableFromCursorWithDimensions(Context context, Cursor cursor, int reqWidth, int reqHeight)
    {
        // The cursor must sit on a row that has Phone.PHOTO_THUMBNAIL_URI on API 11 and later, or
        // Contacts._ID on earlier releases.
        Bitmap result = null;
        // PHOTO_THUMBNAIL_URI exists only from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            String pURI = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
            if (pURI != null)
            {
                Uri thumbUri = Uri.parse(pURI);
                try
                {
                    // If the thumbnail can't be opened, FileNotFoundException is caught below and
                    // null is returned.
                    AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
                    FileDescriptor fd = afd.getFileDescriptor();
                    if(fd != null)
                    {
                       result = loadAvatarDrawableFromFileDescWithDimensions(context, fd, reqWidth, reqHeight);
                    }
                    afd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            long userId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
            if(contactUri != null)
            {
                result = loadAvatarDrawableFromURIWithDimensions(context, contactUri, reqWidth, reqHeight);
            }
        }
        
        return result;
    }
    
    private static Bitmap loadAvatarDrawableFromFileDescWithDimensions(Context context, FileDescriptor fileDescriptor, int reqWidth, int reqHeight)
    {
        Bitmap bitmap = null;
        
        // Without a target size, the image is decoded at full size with no sampling.
        if (reqWidth <=0 || reqHeight <= 0)
        {
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
        } 
        else 
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // On a decode error, outWidth and outHeight are -1. That sends the code into the
            // branch below, where a failed full decode yields null.
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Smaller images can't be downsampled to the request, so they are stretched up
            // instead.
            if (options.outHeight < reqHeight)
            {
                // Image is smaller than requested: decode fully and scale up
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
                if (bitmap != null)
                {
                    bitmap = ScaleBitmapToDimensions(bitmap, reqWidth, reqHeight);
                }
            }
            else
            {
                // Only the sampled decode allocates pixels.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }
        }
        
        return bitmap;
        
    }
    
    /**
     * Loads the contact photo; with non-positive dimensions the
     * high resolution photo is requested.
     *
     * @param context
     * @param uri
     * @param widthPx
     * @param heightPx
     * @return
     */
    private static Bitmap loadAvatarDrawableFromURIWithDimensions(Context context, Uri uri, int widthPx, int heightPx)
    {
        Bitmap bitmap = null;
        
        // Non-positive dimensions select the high-resolution photo.
        if (widthPx <=0 || heightPx <= 0)
        {
            bitmap = loadAvatarDrawableFromURI(context, uri, true);
        } 
        else 
        {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream istream = null;
            
            // In this path the dimensions don't resize anything. The photo is decoded at the size
            // the provider supplies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                istream = Contacts.openContactPhotoInputStream(contentResolver, uri, true);
            }
            else
            {
                istream = Contacts.openContactPhotoInputStream(contentResolver, uri);
            }
            
            if (istream != null)
            {
                // Decode bitmap directly
                bitmap = BitmapFactory.decodeStream(istream);
                
                try
                {
                    istream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return bitmap;
        
    }
    
    private static Bitmap loadAvatarDrawableFromURI(Context context, Uri uri, boolean hrc)
    {
        Bitmap bitmap = null;
        
        ContentResolver contentResolver = context.getContentResolver();
        InputStream istream = null;
        
        // The hrc flag only takes effect on API 14 and later. Earlier releases always return the
        // default photo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            istream = Contacts.openContactPhotoInputStream(contentResolver, uri, hrc);
        }
        else
        {
            istream = Contacts.openContactPhotoInputStream(contentResolver, uri);
        }
        
        if (istream != null) 
        {
            bitmap = BitmapFactory.decodeStream(istream);
            try 
            {
                istream.close();
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            } 
        }
        return bitmap;
    }
    
    /**
     * Returns a bitmap from a URI.
     * @param context
     * @param uri
     * @param hrc
     * @return
     */
    private static Bitmap loadBitmapFromURI(Context context, Uri uri, boolean hrc)
    {
        Bitmap bitmap = null;
        
        ContentResolver contentResolver = context.getContentResolver();
        InputStream istream = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            istream = Contacts.openContactPhotoInputStream(contentResolver, uri, hrc);
        }
        else
        {
            istream = Contacts.openContactPhotoInputStream(contentResolver, uri);
        }
        
        if (istream != null) 
        {
            bitmap = BitmapFactory.decodeStream(istream);
            try 
            {
                istream.close();
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            } 
        }
        return bitmap;
    }
    
    /**
     * Returns null for a null input, and the input unchanged when either dimension is
     * non-positive. Otherwise each axis is scaled separately, so the aspect ratio can change.
     */
    public static Bitmap ScaleBitmapToDimensions(Bitmap bm, int widthPx, int heightPx)
    {
        if (bm == null)
        {
            bm = null;
        } 
        else 
        {
            if (widthPx > 0 && heightPx > 0)
            {
                int width = bm.getWidth();
                int height = bm.getHeight();
                // For example, a 96x96 bitmap scaled to 200x100 gets factors of about 2.08 and
                // 1.04.
                float scaleWidth = ((float) widthPx) / width;
                float scaleHeight = ((float) heightPx) / height;
                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();
                // RESIZE THE BITMAP
                matrix.postScale(scaleWidth, scaleHeight);
                // "RECREATE" THE NEW BITMAP
                bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
            }            
        }
        return bm;
    }
    
    /**
     * Sample size from the smaller of the two dimension ratios, increased
     * until the sampled image has at most twice the requested pixels.
     * 
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // An image that already fits within the request keeps a sample size of 1.
        int inSampleSize = 1;
        float totalPixels = 0;
        float totalReqPixelsCap = 0;
        
        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio ? heightRatio : widthRatio);
            
            totalPixels = width * height;
            
            // Anything more than 2x the requested pixels we'll sample down
            // further
            totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Steps by one, although BitmapFactory rounds a non-power-of-two sample size down (3
            // acts as 2). In the 1000x800 example, 800000 / 16 = 50000 is within the 80000 cap, so
            // 4 stays.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
            {
                inSampleSize++;
            }
        }
        
        return inSampleSize;
    }
}
