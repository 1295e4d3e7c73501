/*
 * The public constructor passes two empty lists to the private one. ListDialog keeps the labels
 * list, which is filled afterwards and stays index-aligned with folders: index 0 is the null
 * top-level entry, then folders in depth-first order. The tree is built once, at construction,
 * from FolderDao folders that are not deleted, sorted by name. A tap runs the callback inside
 * AppUtils.runSafely; an AppException reopens the dialog and is then rethrown.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import app.cache.FolderDao;
import app.callback.IoRunnable;
import app.callback.ValueCallback;
import app.contact.Folder;
import app.contact.model.MergeRecord;
import app.exception.AppException;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import th.com.sentsms.messenger.R;

/**
 * Folder picker. The first row is the top level, reported as null; the folders that are not in
 * the trash follow as an indented tree, the current one marked. A choice the callback rejects
 * with an AppException shows its toast and opens the picker again.
 */
public class FolderDialog extends ListDialog {

	public FolderDialog(Long currentFolderId, ValueCallback<Folder> callback, Context context) {
		this(new ArrayList<Folder>(), new ArrayList<String>(), currentFolderId, callback, context);
	}

	private FolderDialog(final List<Folder> folders, List<String> labels, Long currentFolderId,
			final ValueCallback<Folder> callback, Context context) {
		// labels is still empty here, but ListDialog keeps the reference, so the rows added below
		// show in the list.
		super(labels, null, context.getString(R.string.move_to_folder), context);
		folders.add(null);
		// The top-level row is checked when the current id is null or -700000; both count as top
		// level.
		labels.add(context.getString(R.string.top_level) + (currentFolderId == null || currentFolderId == -700000L ? " \u2713" : ""));
		MergeRecord query = new MergeRecord();
		query.deleted = false;
		query.orderByName = true;
		addFolders(FolderDao.getInstance().queryEntities(query), null, "", currentFolderId, folders, labels);
		// The listener is set after super(), and replaces the null passed there, because it
		// captures folders and callback. ListDialog reads the field only when a row is tapped.
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				AppUtils.runSafely(new IoRunnable() {
					@Override
					public void run() {
						try {
							callback.onValue(folders.get(which));
						} catch (AppException e) {
							// ListAdapter dismisses before calling the listener, so show() is
							// needed to bring the picker back when the callback rejects the
							// choice.
							show();
							throw e;
						}
					}
				});
			}
		};
	}

	private static void addFolders(Collection<Folder> all, Long parentId, String indent, Long currentFolderId,
			List<Folder> folders, List<String> labels) {
		for (Folder folder : all) {
			// The walk starts at parent null. A folder whose parent is not in the list, such as
			// one whose parent is deleted, is never reached and is not offered.
			if (parentId == null ? folder.parentFolderId == null : parentId.equals(folder.parentFolderId)) {
				folders.add(folder);
				labels.add(indent + folder.folderName + (folder.folderId.equals(currentFolderId) ? " \u2713" : ""));
				// Each level adds four spaces: a child row reads "    Work" and a grandchild "
				// Work".
				addFolders(all, folder.folderId, indent + "    ", currentFolderId, folders, labels);
			}
		}
	}
}
