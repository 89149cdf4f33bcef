/*
 * Hosts tab fragments and routes activity results by request code. switchTab swaps the fragment
 * shown in the tab content area. Image picking stores a weakly held target object and method name,
 * then launches the camera or gallery to write into one shared temp file. Camera output is
 * re-saved and sent through a square cropper that reports back under REQUEST_GALLERY, so both
 * paths end in the same branch: the temp file is renamed and handed to the target. Purchase
 * results go to the subclass through process_buy_result.
 */
package org.ixvetec.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.camera.CropImage;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class AbstractMainActivity extends SherlockFragmentActivity {
    protected void switchTab(final Fragment f)
    {
    // A null tab content view or window token throws NullPointerException here, which is swallowed
    // so the tab switch still happens.
    try {
        InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v= findViewById(android.R.id.tabcontent);
		imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    } catch(NullPointerException e) {
    	
    }

    	// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so each tab starts at its
    	// root fragment.
    	if(getSupportFragmentManager().getBackStackEntryCount()>0){
    		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	}
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.tabcontent, f);
        ft.commit();
        // Runs the replace at once, so the new fragment is attached before switchTab returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    public void doBack() {
    	getSupportFragmentManager().popBackStack();
    }

    public abstract void setTitleBar(Object obj, String left, int pic_id, String right, int action, String icon_url);
    
    
    /**
     * Passes nulls and zeros to the subclass's setTitleBar to reset the bar.
     */
    public void clearTitleBar() {
        setTitleBar(null, null, 0, null, 0, null);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Shared.trace("!!!!!!!!!!!!!!!onActivityResult:"+requestCode);
        System.gc();
        if (requestCode == AbstractMainActivity.REQUEST_OVERRAY) {
            if (resultCode == Activity.RESULT_OK) {
            	// The weak reference may already be cleared. The pair is nulled after one
            	// delivery, so a later result cannot invoke it again.
            	if(handler!=null && handler.get()!=null && action!=null) {
            		AQUtility.invokeHandler(handler.get(), action, true, true, new Class[]{Intent.class}, data);
            		handler = null;
            		action = null;
            	}
            }
        } else if(requestCode == REQUEST_GALLERY) {
        	if(resultCode == Activity.RESULT_OK) {
	        	if(image_handler!=null && image_handler.get()!=null && image_action!=null) {
	        		// The file is renamed to a millisecond timestamp such as 1234567890123.jpg.
	        		// This keeps the next pick, which deletes the temp file, from removing the
	        		// file already handed over. If no temp file exists, the target is cleared
	        		// without being called.
	        		File tmp_file = getTempFile();
	        		if(tmp_file.exists()) {
		        		File new_file = new File(tmp_file.getParentFile(), Long.toString(System.currentTimeMillis())+(".jpg"));
		        		tmp_file.renameTo(new_file);
		        		AQUtility.invokeHandler(image_handler.get(), image_action, true, true, new Class[]{File.class}, new_file);
	        		}
	        		image_handler = null;
	        		image_action = null;
	        	}
        	}
        } else if(requestCode == REQUEST_CAMERA) {
        	if(resultCode == Activity.RESULT_OK) {

        		// re-save the captured photo, then hand it to the square cropper
        		File tmp_file = getTempFile();
        		// Loads the photo and writes it back to the same temp file through the Shared
        		// bitmap helpers. recycle then frees the bitmap's pixel memory.
        		Bitmap bmp = Shared.load_bitmap(tmp_file);
        		Shared.save_bitmap(bmp, tmp_file);
        		bmp.recycle();
                
        		// The cropper reads and overwrites the temp file at 1:1, 640 by 640. It returns
        		// under REQUEST_GALLERY, so its result takes the gallery branch above.
        		Intent i = new Intent(this, CropImage.class);
				i.setType( "image/*" );
				i.putExtra( "crop", "true" );
				i.putExtra( "aspectX", 1 );
				i.putExtra( "aspectY", 1 );
			    i.putExtra( "outputX", 640 );
			    i.putExtra( "outputY", 640 );
				i.setData(Uri.fromFile(tmp_file));
			    
			    i.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp_file));
				i.putExtra( "outputFormat", CompressFormat.JPEG.toString() );
				startActivityForResult(i, REQUEST_GALLERY);
        	}
        } else if(requestCode == REQUEST_BUY) {
        	if(resultCode == Activity.RESULT_OK) {
				process_buy_result(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        	}
        }
    }
    
    protected abstract void process_buy_result(String purchaseData, String signature);

    /**
     * Target and method name for REQUEST_OVERRAY results. The target is held weakly so this
     * activity does not keep it alive.
     */
    WeakReference<Object> handler;
    String action;

    /**
     * Set by initImagePicker or showImagePicker and consumed only by the REQUEST_GALLERY branch.
     */
    WeakReference<Object> image_handler;
    String image_action;
    
    public static final int REQUEST_BUY = 2000;
    public static final int REQUEST_OVERRAY = 1000;
    public static final int REQUEST_GALLERY = 1001;
    public static final int REQUEST_CAMERA = 1021;
    public static final int REQUEST_CROP = 1022;
    static public final String TEMP_PHOTO_FILE = "temporary_holder.jpg";

    /**
     * Camera, gallery and cropper all read and write this one fixed file name in the Shared temp
     * directory.
     */
    static public File getImageFile() {
    	return new File(Shared.get_tmp_data_dir(), TEMP_PHOTO_FILE);
    }

    /**
     * Every branch gets the file through this method, so a subclass can override it to move all of
     * them at once.
     */
    protected File getTempFile() {
    	return getImageFile();
    }
    
    public void initImagePicker(Object handler, String action) {
    	this.image_handler = new WeakReference<Object>(handler);
    	this.image_action = action;
    }
    
    public void showImagePicker(Object handler, String action) {
    	this.image_handler = new WeakReference<Object>(handler);
    	this.image_action = action;
    	// The option order matches the cases in onSelectImagePicker: index 0 is the camera and
    	// index 1 is the photo library.
    	Shared.show_list_selector(new String[]{Shared.__("カメラ撮影"),Shared.__("フォトライブラリー")}, this, "onSelectImagePicker");
    }

    public void onSelectImagePicker(int which) {
    	
    	System.gc();
    	
		switch(which){
    		case 0:
        	{	
				final Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				File tmp_file = getTempFile();
				// Removing any old file matters because the gallery branch checks exists().
				// Otherwise a stale image could be delivered as a new result.
				if (tmp_file.exists()) {
					tmp_file.delete();
				}
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp_file));
				i.putExtra( "outputFormat", CompressFormat.JPEG.toString() );
				startActivityForResult(i, REQUEST_CAMERA);
				break;
        	}
    		case 1:
			{
			// Asks the picker to crop square at 640 by 640 into the temp file. The result comes
			// straight back under REQUEST_GALLERY.
			final Intent i = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			i.setType("image/*");
			i.putExtra("crop", "true");
			i.putExtra("aspectX", 1);
			i.putExtra("aspectY", 1);
		    i.putExtra("outputX", 640);
		    i.putExtra("outputY", 640);
			File tmp_file = getTempFile();
			if (tmp_file.exists()) {
				tmp_file.delete();
			}
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp_file));
			i.putExtra( "outputFormat", CompressFormat.JPEG.toString() );
			startActivityForResult(i, REQUEST_GALLERY);
			break;
			}
			// Any other index does nothing.
			default:
				break;
    	}
    }
}
