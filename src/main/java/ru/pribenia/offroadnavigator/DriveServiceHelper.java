/*
 * Wraps a Drive client for three operations: finding or creating the app folder, saving text
 * content as a file in a folder, and deleting a file by id. getFolder supplies the folder id that
 * saveFile takes as its parent, and saveFile and getFolder resolve with the Drive ids of the files
 * they create or find. The package name, read once from lib.mapsActivity, is both the search text
 * and the description of a newly created folder, which links the lookup to the creation. Errors
 * are reported to the user through lib.showToast.
 */
package ru.pribenia.offroadnavigator;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs blocking Drive requests on a new single-thread executor per call, shut down once its
 * request has run, and returns a Task that resolves with a Drive file id or fails with the error.
 */
public class DriveServiceHelper  {
    public final Drive mDriveService;
	final public String PackageName;

    public DriveServiceHelper(Drive aDriveService) {
		// Read at construction, so lib.mapsActivity must already be set before this helper is
		// built.
		PackageName = lib.mapsActivity.getPackageName();
        mDriveService = aDriveService;
    }

    /**
     * On any error a toast is shown, and the returned task fails.
     */
    public Task<String> DeleteFile(final String file_id) throws IOException {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Drive.Files.Delete delete = mDriveService.files().delete(file_id);
                    delete.execute();
                    // Resolves with the id stored on the request itself, because a delete returns
                    // no file body.
                    tcs.setResult(delete.getFileId());

                }catch (Exception e){
                    lib.showToast(e.getMessage());
                    tcs.setException(e);
                }
            }
        });
        // shutdown only refuses new work; the queued request still runs, so this method returns
        // before the delete finishes.
        executor.shutdown();
        return tcs.getTask();
    }

// Finds the app folder by its description (the package name) and creates it in the root if there is none
public Task<String> getFolder(final String folderName) throws IOException {
	final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
	ExecutorService executor = Executors.newFixedThreadPool(1);
	executor.execute(new Runnable() {
		@Override
		public void run() {
			try {
				FileList fileList=null;
				try {
					// Matches any non-trashed folder whose full text contains the package name,
					// not only a folder with the given name.
					fileList = mDriveService.files().list()
							.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false and " +
									" fullText contains '" + PackageName + "' " +
									" ")
							.setSpaces("drive")
							.execute();
				}
				catch (IOException e) {
					lib.showToast(e.getMessage());
				}
				File file=null;
				String file_id=null;
				try {
					if (fileList.getFiles() != null && fileList.getFiles().size() > 0) {
						// When several folders match, the first one in the listing is used.
						file_id=fileList.getFiles().get(0).getId();
						tcs.setResult(file_id);
					}
				}
				catch (Exception e) {
					lib.showToast(e.getMessage());
				}
				// Reached when the search found nothing or could not be read. The new root folder
				// gets the package name as its description so that later searches find it.
				if (file_id==null){
					File fileMetadata = new File()
							.setParents(Collections.singletonList("root"))
							.setMimeType("application/vnd.google-apps.folder")
							.setName(folderName)
							.setDescription(PackageName);
					lib.showToast(fileMetadata.getId());
					try {
						file = mDriveService.files().create(fileMetadata)
								.execute();
					}
					catch (IOException e) {
						lib.showToast(e.getMessage());
						// A failed create fails the task, and a successful one resolves it with
						// the new folder's id.
						tcs.setException(e);
					}
					if (file!=null) {
						file_id = file.getId();
						tcs.setResult(file_id);
					}

				}

			}
			catch (Exception e) {
				lib.showToast(e.getMessage());
			}
		}
	});
	executor.shutdown();
	return tcs.getTask();
}

 	public Task<String> saveFile(final String folderId, final String name, final String content) {
		final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();

		ExecutorService executor = Executors.newFixedThreadPool(1);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {


					// A one-element list, so the file has the given folder as its only parent.
					List<String> parents = Arrays.asList(folderId);

					File file = new File()
							.setParents(parents)
							.setName(name);
					// The file is first created empty with just a name and parent, and its content
					// is uploaded by a second request against the returned id.
					File createdFile = mDriveService.files().create(file)
							.execute();


					// The metadata repeats the name and sets the gpx MIME type, while the uploaded
					// bytes are labelled text/plain.
					File fileMetadata = new File()
							.setName(name)
							.setMimeType("application/gpx")
							;
					ByteArrayContent mediaContent;
					mediaContent = ByteArrayContent.fromString("text/plain", content);

					mDriveService.files().update(createdFile.getId(), fileMetadata, mediaContent)
							.execute();


					// Resolves only after both the create and the update succeed. If the update
					// fails, the empty file created above stays in the folder.
					tcs.setResult(createdFile.getId());
				}

				catch (Exception e) {
					lib.showToast(e.getMessage());
					// A failure in either request is shown as a toast and fails the task.
					tcs.setException(e);
				}
			}
		});
		executor.shutdown();
		return tcs.getTask();
    }


}
