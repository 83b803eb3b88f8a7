package net.garravex.filechooser;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends ListActivity implements
InputDialog.OnSendListener {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	public static final String FILE_CHOSEN = "fileChosen";
	public static final String SAVE_FILE = "saveFile";

	private static final int REQ_FOLDER_NAME = 1;
	/**
	 * Shares the value 1 with REQ_FOLDER_NAME, so a confirmed overwrite is handled by the
	 * REQ_FOLDER_NAME case in onActivityResult and ends in onFileClick.
	 */
	private static final int OVERWRITE_FILE = 1;

	/** Data structure to store all the list options. */
	private FileArrayAdapter mAdapter;

	/** Holds current directory path. */
	private File mCurrentDir;

	/** Boolean that indicates we are selecting a file for save purposes. */
	private boolean mSaveFile;

	/** TextView that displays currently selected directory. */
	private TextView mFilePathTextView;

	private ListView mListView;

	/** {@link EditText} where user can input the name of the file to be saved. */
	private EditText mSaveFileEditText;


	// -------------------------------------------------------------------------
	// Activity Life Cycle
	// -------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_chooser_main);

		mFilePathTextView = findViewById(R.id.filePathTextView);
		mFilePathTextView.setSelectAllOnFocus(true);
		mFilePathTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mFilePathTextView.setSingleLine(true);
		mFilePathTextView.setMarqueeRepeatLimit(5);
		mFilePathTextView.setSelected(true);

		ImageView createNewFolderImageView = findViewById(R.id.createNewFolderImageView);
		createNewFolderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final InputDialog dialog = InputDialog.newInstance(getString(R.string.enter_folder_name), REQ_FOLDER_NAME);
				dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
			}
		});

		mListView = findViewById(android.R.id.list);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mSaveFileEditText = findViewById(R.id.saveFileEditText);

		TextView saveTextView = findViewById(R.id.saveTextView);
		saveTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = mCurrentDir.getPath() + "/" + mSaveFileEditText.getText().toString();
				
				// an empty name (or a folder's) names a folder, not a file to save
				if (new File(fileName).isDirectory()) {
					Toast.makeText(getApplicationContext(), R.string.please_choose_a_file, Toast.LENGTH_SHORT).show();
					return;
				}

				// alert if file already exists
				if (new File(fileName).exists()) {
					String message = getString(R.string.file_over_write_alert_message, 
									mSaveFileEditText.getText().toString());
					// Returns nothing yet; only pressing OK in the alert returns the path.
					showAlert(getString(R.string.file_over_write_alert_title), message, OVERWRITE_FILE, fileName);
				} else onFileClick(fileName);

			}
		});

		// Without the extra the chooser opens files, and the save name field and new-folder button
		// are hidden.
		mSaveFile = getIntent().getBooleanExtra(SAVE_FILE, false);
		if(!mSaveFile) {
			findViewById(R.id.saveFileLayout).setVisibility(View.GONE);
			createNewFolderImageView.setVisibility(View.GONE);
		}

		String path = null;
		// Restored state takes priority over the intent. If the key is missing, the external
		// storage root is used.
		if(savedInstanceState != null) {
			path = savedInstanceState.getString(FILE_CHOSEN, 
					Environment.getExternalStorageDirectory().getPath());
		} else if(getIntent().hasExtra(FILE_CHOSEN)) {
			path = getIntent().getStringExtra(FILE_CHOSEN);
			File file = new File(path);
			// A path to a file opens the directory that contains it.
			if(file.isFile()) path = file.getParent();
		} else path = Environment.getExternalStorageDirectory().getPath();
		mCurrentDir = new File(path);
		fill(mCurrentDir);
		Toast.makeText(getApplicationContext(), getApplicationContext().
				getString(R.string.please_choose_a_file), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the current directory is kept across recreation.
		outState.putString(FILE_CHOSEN, mCurrentDir.getPath());
	}


	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	/** Fills the list with data. */
	private void fill(File f) {
		
		// listFiles returns null when f is not a readable directory. The loop then throws inside
		// the try, and only the parent entry is listed.
		File[] files = f.listFiles();

		setTitle("Current Dir: " + f.getName());

		final List<Option> dir = new ArrayList<Option>();
		final List<Option> fls = new ArrayList<Option>();

		try {

			for(File filename : files) {

				// add if filename is directory
				if (filename.isDirectory()) dir.add(new Option(filename.getName(),"Folder",filename.getAbsolutePath()));
				
				// add if filename is file
				else fls.add(new Option(filename.getName(),"File Size: "+ filename.length(),filename.getAbsolutePath()));
			}

		} catch (Exception e) {}

		// Folders come first, then files, each group in Option's natural order.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);

		// add parent unless the current directory is named 'sdcard'
		if (!f.getName().equalsIgnoreCase("sdcard"))
			dir.add(0, new Option("..","Parent Directory",f.getParent()));

		// A new adapter is built on every call and replaces the previous one.
		mAdapter = new FileArrayAdapter(FileChooserActivity.this, R.layout.file_view, dir);

		setListAdapter(mAdapter);

		// Shows mCurrentDir, not f, so callers must set mCurrentDir before calling fill.
		mFilePathTextView.setText(mCurrentDir.getPath());

	}

	/**
	 * A row counts as a directory when its data text is "Folder" or "Parent Directory", as set in
	 * fill, compared without case.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// get selected row
		final Option o = mAdapter.getItem(position);

		// if directory, enter next directory
		if (o.getData().equalsIgnoreCase("folder")
				|| o.getData().equalsIgnoreCase("parent directory")) {

			// make sure path is not null
			if(o.getPath() == null) return;

			// set path
			mCurrentDir = new File(o.getPath());

			// fill 
			fill(mCurrentDir);
		} 

		// if file
		else {

			// In save mode, tapping a file only copies its name into the field; nothing is
			// returned until Save is pressed.
			if (mSaveFile) {
				mSaveFileEditText.setText(o.getName());
			} else {
				onFileClick(o.getPath());
			}

		}

	}

	/** Final stage: once the user selects a file onFileClick is called
	 *  and the result is returned to the calling activity. */
	private void onFileClick(String filePath) {
		// Returns the path in the FILE_CHOSEN extra with RESULT_OK and closes the chooser.
		Intent intent = new Intent();

		// store filePath in extras
		intent.putExtra(FILE_CHOSEN, filePath);

		// return the filePath
		setResult(RESULT_OK, intent);

		// close activity
		finish();
	}

	/**
	 * On OK, hands extra back through onActivityResult under the given request code. Cancel only
	 * dismisses.
	 */
	private void showAlert(String title, String message, 
			final int request, final String extra) {

		AlertDialog.Builder builder = new AlertDialog.Builder(FileChooserActivity.this);

		final TextView textView = new TextView(this);
		textView.setText(message);

		builder.setView(textView);
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(FILE_CHOSEN, extra);
				onActivityResult(request, RESULT_OK, returnIntent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}


	// -------------------------------------------------------------------------
	// Interface Callbacks
	// -------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any call with REQ_FOLDER_NAME returns the path.
		switch(requestCode) {
		case REQ_FOLDER_NAME:
			onFileClick(data.getStringExtra(FILE_CHOSEN));
			break;
		}
	}

	@Override
	public void onSend(String message, int request) {
		switch (request) {
		case REQ_FOLDER_NAME:
			// The typed name is joined to the current directory with "/". Once the folder exists
			// it becomes the current directory and is listed; if it can't be made, nothing changes.
			File folder = new File(mCurrentDir.getPath() + "/" + message);
			if (folder.mkdir() || folder.isDirectory()) {
				mCurrentDir = folder;
				fill(mCurrentDir);
			}
			break;
		}
	}
}
