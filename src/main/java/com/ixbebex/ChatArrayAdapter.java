package com.ixbebex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Adapter of chat rows. Each item must have the form "nick:text#time": add() and getView() split
 * on the first ":" and on the last "#", and throw on items missing either.
 */
class ChatArrayAdapter extends ArrayAdapter<String>{

	private static final String TAG = "ChatArrayAdapter";
	//activity of chat
	private Activity localActivity;
	//message to show of given user
	private int message;
	private static final boolean D = false;
	// The "#" before the time: the text itself may hold others.
	private static final String LAST_HASH = "#(?=[^#]*$)";
	//manager of images
	private Html.ImageGetter imageGetter;

	/**
	 * msg is the row layout resource id. It is handed to ArrayAdapter and inflated for each new
	 * row in getView.
	 */
	ChatArrayAdapter(Activity a, int msg){
		super(a,msg);
		localActivity = a;
		message = msg;
		//get content of the tag (identifing image)
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				int resID;
				Drawable drawable = null;
				// check if is an image
				if (source.startsWith("IMG")){
					//get memory external
					File SDPath = Environment.getExternalStorageDirectory();
					// The image name comes from the message text, so its canonical path is
					// checked. Names that resolve outside the ixbebex folder get no drawable.
					if (!isInsideFolder(new File(SDPath.getAbsolutePath() + "/ixbebex/"),
							new File(SDPath.getAbsolutePath() + "/ixbebex/" + source + ".jpeg")))
						return null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first pass fills only outWidth/outHeight without allocating pixels, so
					// the sample size can be chosen before the real decode.
					options.inJustDecodeBounds = true;
					//decode the bitmap from image 
					BitmapFactory.decodeFile(SDPath.getAbsolutePath() + "/ixbebex/" + source + ".jpeg", options);
					DisplayMetrics metrics = new DisplayMetrics();
					//read the metrics of the resolution
					localActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int height = metrics.heightPixels;
					int width = metrics.widthPixels;
					//create a simple scale of image
					options.inSampleSize = calculateInSampleSize(options, width, height);
					// Must be reset, or the second decode would again return only bounds and no
					// bitmap.
					options.inJustDecodeBounds = false;
					//create a bitmap of image requested
					Bitmap bmp = BitmapFactory.decodeFile(SDPath.getAbsolutePath() + "/ixbebex/" + source + ".jpeg", options);
					
					drawable = new BitmapDrawable(localActivity.getResources(), bmp);
				}
				else{
					//load the resource
					resID = localActivity.getResources().getIdentifier(source , "drawable", localActivity.getPackageName());  
					// getIdentifier returns 0 for a name that matches no drawable, which then gets
					// none.
					if (resID != 0)
						drawable = localActivity.getApplicationContext().getResources().getDrawable(resID);
				}
				//put the measure of the drawable
				if(drawable!=null)
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				return drawable;
			}

		};

	}

	//checks that the given file lies within the given folder
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			// The trailing separator stops a sibling such as "/ixbebex2" from passing as
			// inside "/ixbebex".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	//function to calculate the measures of the image if is needed resize (given the external memory)
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 3000x2000 image on a 1080x1920 screen gives widthRatio ceil(2.78)=3 and
		// heightRatio ceil(1.04)=2, so 3 is used.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int widthRatio = (int) Math.ceil((float)width / reqWidth);
			final int heightRatio = (int) Math.ceil((float)height / reqHeight);

			// Choose the largest ratio as inSampleSize value, so that the
			// decoded image fits within the requested height and width.
			inSampleSize = Math.max(heightRatio, widthRatio);
		}
		return inSampleSize;
	}

	@Override
	public void add(String message) {
		// The first message has nothing to merge with.
		if (this.isEmpty()){
			super.add(message);
		}
		else{
			
			int size = this.getCount();
			String messageOld = this.getItem(size-1);
			String nickNameOld = messageOld.substring(0, messageOld.indexOf(":"));
			String nick = message.substring(0, message.indexOf(":"));
			// Consecutive messages with the same nick and the same time text are merged into one
			// row, but never when the new one holds an image. Example: "bob:hi#10:02" then
			// "bob:yo#10:02" becomes "bob:hi<br>yo#10:02".
			if (nickNameOld.equals(nick)){
				String[] parts = messageOld.split(LAST_HASH);
				
				String[] newParts = message.split(LAST_HASH);
				
				// Only the last row is merged; an earlier row with the same text stays as it is.
				if (parts[1].equals(newParts[1]) && !newParts[0].contains("<img src='IMG") && getPosition(messageOld) == size-1){
					this.remove(messageOld);
					super.add(parts[0]+"<br>"+message.substring(message.indexOf(":")+1));
				}
				else
					super.add(message);
			}
			else{
				super.add(message);
			}
		}

	}//end add

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Recycled rows keep their previous styling, so both branches below set every piece again.
		if (row == null) {
			LayoutInflater inflater = localActivity.getLayoutInflater();
			row = inflater.inflate(message, parent, false);
		}

		TextView label = (TextView) row.findViewById(R.id.row);
		String mess = getItem(position);

		String[] parts = mess.split(LAST_HASH);
		String text = parts[0];
		//get the time of the message
		String time = parts[1];
		Spanned formattedText = FormatText(text);
		label.setText(formattedText);

		TextView timeTv = (TextView) row.findViewById(R.id.timestamp);

		timeTv.setText(time);

		// Rows starting with the R.string.me prefix are sent messages and are drawn on the left
		// with send_ pieces. All other rows go on the right with received_ pieces.
		if (mess.startsWith(localActivity.getString(R.string.me))){
			TableLayout tbl = (TableLayout) row.findViewById(R.id.message_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Align to the left of the parent
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tbl.setLayoutParams(params);
			timeTv.setGravity(Gravity.LEFT);
			
			//set arrow of the sent message
			ImageView ur = (ImageView) row.findViewById(R.id.ur);
			ur.setImageResource(R.drawable.send_ur);

			ImageView uc = (ImageView) row.findViewById(R.id.uc);
			uc.setImageResource(R.drawable.send_uc);

			ImageView ul = (ImageView) row.findViewById(R.id.ul);
			ul.setImageResource(R.drawable.send_ul);

			ImageView cr = (ImageView) row.findViewById(R.id.cr);
			cr.setImageResource(R.drawable.send_cr);

			TextView row1 = (TextView) row.findViewById(R.id.row);
			row1.setBackgroundResource(R.drawable.send_cc);

			ImageView cl = (ImageView) row.findViewById(R.id.cl);
			cl.setImageResource(R.drawable.send_cl);

			ImageView dr = (ImageView) row.findViewById(R.id.dr);
			dr.setImageResource(R.drawable.send_dr);

			ImageView dc = (ImageView) row.findViewById(R.id.dc);
			dc.setImageResource(R.drawable.send_dc);

			ImageView dl = (ImageView) row.findViewById(R.id.dl);
			dl.setImageResource(R.drawable.send_dl);
		}
		else{
			TableLayout tbl = (TableLayout) row.findViewById(R.id.message_layout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Align to the right of the parent
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tbl.setLayoutParams(params);
			timeTv.setGravity(Gravity.RIGHT);
			
			//set arrow of the received message
			ImageView ur = (ImageView) row.findViewById(R.id.ur);
			ur.setImageResource(R.drawable.received_ur);

			ImageView uc = (ImageView) row.findViewById(R.id.uc);
			uc.setImageResource(R.drawable.received_uc);

			ImageView ul = (ImageView) row.findViewById(R.id.ul);
			ul.setImageResource(R.drawable.received_ul);

			ImageView cr = (ImageView) row.findViewById(R.id.cr);
			cr.setImageResource(R.drawable.received_cr);

			TextView row1 = (TextView) row.findViewById(R.id.row);
			row1.setBackgroundResource(R.drawable.received_cc);

			ImageView cl = (ImageView) row.findViewById(R.id.cl);
			cl.setImageResource(R.drawable.received_cl);

			ImageView dr = (ImageView) row.findViewById(R.id.dr);
			dr.setImageResource(R.drawable.received_dr);

			ImageView dc = (ImageView) row.findViewById(R.id.dc);
			dc.setImageResource(R.drawable.received_dc);

			ImageView dl = (ImageView) row.findViewById(R.id.dl);
			dl.setImageResource(R.drawable.received_dl);
		}

		return row;
	}

	//Function to populate message with images inside
	private Spanned FormatText(String text){

		// The nick and its colon are bolded. Without a colon, index is 0, so nothing is bold.
		int index = text.indexOf(":")+1;
		Spanned message = Html.fromHtml("<b>"+text.substring(0, index)+"</b>"+ text.substring(index),imageGetter, null);

		return message;
	}
}
