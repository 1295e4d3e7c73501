/*
 * Creates a folder or renames an existing one from a single name field. One constructor prepares a
 * new Folder under the given parent id; the other edits a Folder passed in. Whether folderId is
 * set then decides between rename and save. OK trims and validates the name, writes through
 * FolderDao, shows a toast, runs the optional onSaved and closes; Cancel only closes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.cache.FolderDao;
import app.callback.IoRunnable;
import app.contact.Folder;
import app.exception.AppException;

import th.com.sentsms.messenger.R;

public class FolderNameDialog extends BaseDialog {

    Folder folder;
    Runnable onSaved;
    EditText nameEdit;

    Button okButton;
    Button cancelButton;

    /**
     * currentFolderId is stored as the new folder's parent exactly as given, null included.
     */
    public FolderNameDialog(Long currentFolderId, Runnable onSaved, Context context) {
        super(context);
        folder = new Folder();
        folder.parentFolderId = currentFolderId;
        this.onSaved = onSaved;
    }

    public FolderNameDialog(Folder folder, Runnable onSaved, Context context) {
        super(context);
        this.folder = folder;
        this.onSaved = onSaved;
    }

    @Override
    protected void bindViews() {
        nameEdit = findViewById(R.id.folder_name_edittext);
        okButton = findViewById(R.id.ok_button);
        cancelButton = findViewById(R.id.cancel_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createLayout(savedInstanceState, R.layout.folder);

        // A new folder has no name yet, so its field starts empty.
        if (folder.folderName != null) {
            nameEdit.setText(folder.folderName);
        }

        // After 160 ms, a synthetic tap focuses the field and, for a rename, places the cursor
        // after the current name.
        nameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                nameEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                nameEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                if (folder.folderName != null) {
                    nameEdit.setSelection(folder.folderName.length());
                }
            }
        }, 160);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSafely(new IoRunnable() {
                    @Override
                    public void run() {
                        String folderName = nameEdit.getText().toString().trim();
                        // A blank name such as three spaces trims to empty and throws, so dismiss
                        // is never reached and the dialog stays open.
                        if (folderName == null || folderName.trim().isEmpty()) {
                            throw new AppException(R.string.folder_name_required);
                        }
                        if (folder.folderId != null) {
                            // The folder passed to rename still carries the old name. The local
                            // name is updated only after rename returns, so a failure leaves it
                            // unchanged.
                            FolderDao.getInstance().rename(folder, folderName);
                            folder.folderName = folderName;
                            BaseDialog.showSuccessToast(R.string.folder_renamed);
                        }
                        else {
                            // For a new folder the name must be set first, because saveAsync
                            // writes this object.
                            folder.folderName = folderName;
                            FolderDao.getInstance().saveAsync(folder);
                            BaseDialog.showSuccessToast(R.string.folder_created);
                        }
                        // onSaved is optional and runs after the write and the toast, before the
                        // dialog closes.
                        if (FolderNameDialog.this.onSaved != null) {
                            onSaved.run();
                        }
                        dismiss();
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving or calling onSaved.
                dismiss();
            }
        });
    }
}
