package com.tellelin.ewrs.webmodule.rs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.tellelin.ewrs.ewlog;

import java.util.Timer;
import java.util.TimerTask;

public class MessageActivity extends HandlerActivity implements OnClickListener {
	public static final int MB_NOBUTTON		= 0;
	public static final int MB_OK			= 1;
	public static final int MB_OKCANCEL		= 2;
	public static final int MB_YESNO		= 3;

	public static final int IDERROR			= 0;
	public static final int IDCLOSE			= -1;
	public static final int IDNOWAIT		= -2;
	public static final int IDTIMEOUT		= -3;
	public static final int IDYES			= 1;
	public static final int IDNO			= 2;
	public static final int IDOK			= 3;
	public static final int IDCANCEL		= 4;

	protected static final int AM_SHOWMESSAGE	= HandlerActivity.AM_USER + 1;
	
	private static volatile MessageActivity instance = null;
	private static volatile int result_id = IDNOWAIT;
	
	private TextView textView = null;
	private int message_id = 0;
	private Timer close_timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int style = getIntent().getIntExtra("style", MB_NOBUTTON);
		String title = getIntent().getStringExtra("title");
		String msg = getIntent().getStringExtra("message");
		int id = getIntent().getIntExtra("id", 0);
		int timeout = getIntent().getIntExtra("timeout", -1);
		
		if ((title != null) && (title.length() > 0))
			setTitle(title);
		
		textView = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams p1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p1.leftMargin = 10;
		p1.rightMargin = 10;
		p1.bottomMargin = 10;
		textView.setTextColor(0xffffffff);
		if (msg != null)
			textView.setText(msg);
		layout.addView(textView, p1);
		
		if (style != MB_NOBUTTON) {
			LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			if (style == MB_OK) {
				Button close = new Button(this);
				close.setId(IDOK);
				close.setText(android.R.string.ok);
				close.setOnClickListener(this);
				layout.addView(close, p2);
			} else {
				LinearLayout button_panel = new LinearLayout(this);
				p2.width = LayoutParams.FILL_PARENT;
				LayoutParams b1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				b1.leftMargin = 5;
				b1.rightMargin = 5;
				b1.weight = 0.5f;
				
				LayoutParams b2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				b2.leftMargin = 5;
				b2.rightMargin = 5;
				b2.weight = 0.5f;
				
				Button positive = new Button(this);
				Button negative = new Button(this);
				
				if (style == MB_OKCANCEL) {
					positive.setId(IDOK);
					positive.setText(android.R.string.ok);
					negative.setId(IDCANCEL);
					negative.setText(android.R.string.cancel);
				} else {
					positive.setId(IDYES);
					positive.setText(android.R.string.yes);
					negative.setId(IDNO);
					negative.setText(android.R.string.no);
				}
				positive.setOnClickListener(this);
				negative.setOnClickListener(this);
				button_panel.addView(positive, b1);
				button_panel.addView(negative, b2);
				
				layout.addView(button_panel, p2);
			}
		}
		
		setContentView(layout);
		result_id = IDNOWAIT;
		instance = this;
		
		if (timeout > 0)
			scheduleCloseTask(timeout);
	}
	
	protected void scheduleCloseTask(int timeout) {
		if (timeout > 0) {
			if (close_timer != null)
				close_timer.cancel();

			TimerTask task = new TimerTask() {
				public void run() {
					close_timer = null;
					close();
				}
			};
			
			close_timer = new Timer();
			close_timer.schedule(task, timeout * 1000);
		}
	}
	
	@Override
	protected void onPause() {
		if (close_timer != null)
			close_timer.cancel();
		
		close_timer = null;
		super.onPause();
		
		if (result_id == IDNOWAIT)
			result_id = IDCLOSE;
		instance = null;
	}

	@Override
	public void onBackPressed() {
		result_id = IDCLOSE;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		result_id = v.getId();
		finish();
	}
	
	public static int showMessage(Context ctx, int msg) {
		return showMessage(ctx, msg, 0, MB_NOBUTTON);
	}

	public static int showMessage(Context ctx, String msg) {
		return showMessage(ctx, msg, null, MB_NOBUTTON);
	}

	public static int showMessage(Context ctx, int msg, int title) {
		return showMessage(ctx, msg, title, MB_NOBUTTON);
	}
	
	public static int showMessage(Context ctx, String msg, String title) {
		return showMessage(ctx, msg, title, MB_NOBUTTON);
	}

	public static int showMessage(Context ctx, int msg, int title, int style) {
		return showMessage(ctx, ctx.getResources().getString(msg), (title == 0) ? null : ctx.getResources().getString(title), style);
	}

	public static int showMessage(Context ctx, String msg, String title, int style) {
		return showMessage(ctx, msg, title, style, -1, 0);
	}

	public static int showMessage(Context ctx, String msg, String title, int style, int timeout, int msg_id) {
		long main_thread = Looper.getMainLooper().getThread().getId();
		long cur_thread = Thread.currentThread().getId();
		
		close();
		if (instance == null) {
			Intent it = new Intent(ctx, MessageActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("style", style);
			it.putExtra("id", msg_id);
			if ((style != MB_YESNO) && (style != MB_OKCANCEL))
				it.putExtra("timeout", timeout);
			
			if (title != null)
				it.putExtra("title", title);
			if (msg != null)
				it.putExtra("message", msg);
			
			ctx.startActivity(it);
			if (cur_thread == main_thread)
				return IDNOWAIT;
			
			int counter = 20;
			while (instance == null) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					// ignore
				}
				
				if (counter-- == 0) {
					ewlog.error("Failed to start message activity.");
					return 0;
				}
			}

			if ((cur_thread != main_thread) && ((style == MB_YESNO) || (style == MB_OKCANCEL))) {
				// Must wait for pop up
				int count = 0;
				while (result_id == IDNOWAIT) {
					if ((timeout >= 0) && (count >= (timeout * 10))) {
						close();
						return IDTIMEOUT;
					} else {
						try {
							Thread.sleep(100);
						} catch (Exception ex) {
						}
						count++;
					}
				}
			}
			
			return result_id;
		}
		
		return 0;
	}
	
	public static void close() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (instance != null)
				instance.finish();
			instance = null;
			return;
		}
		if (instance != null)
			instance.sendCloseMessage();

		int counter = 20;
		while (instance != null) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				// ignore
			}
			
			if (counter-- == 0) {
				ewlog.error("Failed to close message activity.");
				instance = null;
				break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return super.handleMessage(msg);
	}

}
