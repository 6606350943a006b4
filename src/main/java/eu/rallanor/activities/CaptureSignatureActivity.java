package eu.rallanor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.primitives.Doubles;

import eu.rallanor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * A pad to sign on with a finger. OK saves the signature as a PNG file and returns its path under
 * "path", with the signer's name ("client_name") and the amount ("amount") when asked for, and
 * every extra it was started with (e.g. "executor", the attribute row and column).
 */
@EActivity
public class CaptureSignatureActivity extends Activity {

	private static final String TAG = CaptureSignatureActivity.class.getSimpleName();

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_CLIENT_NAME = "client_name";
	public static final String EXTRA_AMOUNT = "amount";

	/**
	 * The executor signs (true) or the client (false).
	 */
	@Extra
	boolean executor;

	@Extra
	boolean needName;

	@Extra
	boolean needAmount;

	/**
	 * The signer's name shown at the start.
	 */
	@Extra
	String name;

	SignatureView mSignature;

	EditText mName;

	EditText mAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (needName) {
			mName = new EditText(this);
			mName.setText(name);
			layout.addView(mName);
		}
		if (needAmount) {
			mAmount = new EditText(this);
			mAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			layout.addView(mAmount);
		}
		mSignature = new SignatureView(this);
		layout.addView(mSignature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkClick();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		setContentView(layout);
	}

	void onOkClick() {
		File file;
		try {
			file = saveSignature();
		} catch (IOException e) {
			Log.e(TAG, "Error saving signature", e);
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		if (getIntent().getExtras() != null) {
			data.putExtras(getIntent().getExtras());
		}
		data.putExtra(EXTRA_PATH, file.getAbsolutePath());
		if (needName) {
			data.putExtra(EXTRA_CLIENT_NAME, mName.getText().toString());
		}
		if (needAmount) {
			Double amount = Doubles.tryParse(mAmount.getText().toString());
			if (amount != null) {
				data.putExtra(EXTRA_AMOUNT, amount.doubleValue());
			}
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Writes the signature as a new PNG file in the app's pictures folder.
	 */
	File saveSignature() throws IOException {
		File file = File.createTempFile("SIGNATURE_", ".png", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		OutputStream out = new FileOutputStream(file);
		try {
			mSignature.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Black strokes drawn with a finger on white.
	 */
	static class SignatureView extends View {

		private final Path mPath = new Path();

		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				mPath.lineTo(event.getX(), event.getY());
				break;
			default:
				return false;
			}
			invalidate();
			return true;
		}

		/**
		 * The signature as an image the size of the pad.
		 */
		Bitmap getBitmap() {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(mPath, mPaint);
			return bitmap;
		}
	}
}
