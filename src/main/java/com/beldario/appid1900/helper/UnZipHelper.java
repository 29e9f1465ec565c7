/*
 * Unpacks a zip archive on an AsyncTask into the folder that holds the archive, reporting percent
 * progress to an optional progress bar and text view. After a full extraction the archive is
 * deleted, a Flurry map event is logged, and a DownloadMapActivity host finishes its downloads and
 * redraws its state. Each entry's target path is checked against the output folder before anything
 * is written.
 */
package com.beldario.appid1900.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1900.activities.DownloadMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

	static final String LOG_TAG = "UnZipHelper";

	public void unzipFile(final Activity activity, File fileZip,
			final ProgressBar progressBar, final TextView textProgress) {
		// The result is 1 on success and null on any failure; onPostExecute uses null to skip all
		// follow-up work.
		AsyncTask<File, Integer, Integer> mUnZipTask = new AsyncTask<File, Integer, Integer>() {
			@Override
			protected Integer doInBackground(File... params) {
				Log.d(LOG_TAG, "Start unzip");

				int count = 0;

				try (ZipFile zipFile = new ZipFile(params[0])) {

					int totalFiles = zipFile.size();

					Enumeration<? extends ZipEntry> entries = zipFile
							.entries();

					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						unzipEntry(zipFile, entry, params[0].getParent());
						// This uses integer division: with 3 entries each step adds 33 and
						// progress ends at 99, and with more than 100 entries each step adds 0.
						count += (100 / totalFiles);
						publishProgress(count);
					}

				} catch (IOException e1) {
					Log.d(LOG_TAG, "IOException", e1);
					// On failure the archive is not deleted, and any files already extracted stay
					// next to it.
					return null;
				} catch (Exception ex) {
					Log.d(LOG_TAG, "Exception", ex);
					return null;
				}

				// delete zip file
				params[0].delete();

				return 1;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Progress is shown only when both views are given.
				if (progressBar != null && textProgress != null) {
					progressBar.setProgress(values[0]);
					textProgress.setText(values[0] + "%");
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.d(LOG_TAG, "Finished unzip");
				
				if (result == null)
					return;

				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("vector", "unzip through activity finished");
				FlurryUtil.logEvent("map", articleParams);

				if (activity instanceof DownloadMapActivity) {
					DownloadMapActivity myActivity = (DownloadMapActivity) activity;
					myActivity.finishDownloads();
					myActivity.applyState(myActivity.getCurrentState());
					myActivity.refreshViews();
				}

			}

		};

		// On Honeycomb and later, the thread pool executor lets this task run alongside other
		// AsyncTasks instead of waiting in their serial queue.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mUnZipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					fileZip);
		} else {
			mUnZipTask.execute(fileZip);

		}
	}

	private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {

		if (entry.isDirectory()) {
			File newDir = new File(outputDir, entry.getName());
			checkInsideDir(newDir, outputDir);

			if (!newDir.exists())
				createDir(newDir);

			return;
		}

		File outputFile = new File(outputDir, entry.getName());
		checkInsideDir(outputFile, outputDir);

		// A file entry may arrive without a directory entry for its folder, so the parent folder
		// is created here.
		if (!outputFile.getParentFile().exists())
			createDir(outputFile.getParentFile());

		try (BufferedInputStream inputStream = new BufferedInputStream(
				zipfile.getInputStream(entry));
			 BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(outputFile))) {
			IOUtils.copy(inputStream, outputStream);
		}
	}

	// rejects archive entries whose path leads outside the output directory
	private static void checkInsideDir(File file, String outputDir) throws IOException {
		// Canonical paths resolve ".." and links, so an entry named "../x" resolves outside the
		// folder and throws, which aborts the whole extraction.
		String dirPath = new File(outputDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator))
			throw new IOException("Entry is outside of the target dir: " + file);
	}

	private static void createDir(File dir) {
		// When mkdirs returns false this throws a RuntimeException, which the general catch in
		// doInBackground handles.
		if (!dir.mkdirs())
			throw new RuntimeException("Can not create dir " + dir);
	}

}
