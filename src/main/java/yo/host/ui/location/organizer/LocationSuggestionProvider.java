/*
 * Read-only content provider that turns a search URI into a cursor of location suggestions. It
 * takes the query text from the URI, asks the location server for matches over HTTP, and maps each
 * JSON match to a row. When nothing is found or the request fails, it adds a single row whose
 * intent data is "error"; TV authorities get an empty cursor instead.
 */
package yo.host.ui.location.organizer;

import app.download.EnableFlag;
import app.download.OkHttpUtil;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.log.Logger;
import app.download.NetworkMonitor;

import resources.SuggestionIcons;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import util.NameHashes;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;

import core.DebugFlags;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

import suggestion.SuggestionMapper;

import i18n.Localizer;

public class LocationSuggestionProvider extends ContentProvider {
    /**
     * Filled on the first query and then reused, so later language changes do not reach the server
     * URL.
     */
    private String myServerUrl;
    private String myLanguage;

	@Override
	public boolean onCreate() {
		return false;
	}


	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes are not supported: insert gives no URI and delete and update report zero rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d("LocationSuggestionProvider.query()");
        // A null server URL marks the first call; if the server gives none, the lookup is retried
        // on the next query.
        if (myServerUrl == null) {
            myServerUrl = YoServer.getLocationServerUrl();
            myLanguage = Localizer.resolveLanguage(Localizer.getLocale());
        }

		// Every addRow below must give its values in this same order: id, title, subtitle, intent
		// data, icon, card image, content type.
		String[] columns = new String[] {
			BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
				SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
					};
		
		MatrixCursor cursor = new MatrixCursor(columns);
		int errorIconRes = R.drawable.ic_yowindow_card;
		// Search with no typed text arrives with SUGGEST_URI_PATH_QUERY as the last segment, which
		// is turned into an empty query.
		String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault()); 
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
			query = "";
		}

		// For example an authority ending in ".tv.suggest" sets isForTv.
		boolean isForTv = uri.getAuthority().indexOf(".tv") != -1;
		
		try {
			// The encoded form is not used, this only checks that the query can be encoded
			URLEncoder.encode(query, "utf-8");
		} catch(UnsupportedEncodingException e) {
			Logger.error(e);
			return null;
		}
        if (myServerUrl == null) {
            Logger.warn("serverUrl is null");
            return null;
        }
        boolean nameIsValid = NameHashes.instance.isValidQuery(query);
		// Queries of up to two characters are only searched when they are valid
		if ((nameIsValid ? 1 : -1) != -1 || query.length() > 2) {
            String urlString = LocationServer.composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");
            JSONArray result = null;
			Exception error = null;
			boolean networkAvailableUx = false;
			BufferedInputStream in = null;
			ByteArrayOutputStream baos = null;
			try {
				// When the flag is set, the request is skipped and the error is recorded without
				// checking connectivity.
				boolean internetAccessLocked = EnableFlag.isEnabled();
				if (internetAccessLocked) {
					RsError lockError = new RsError("internetAccessLocked", "No connection");
					lockError.setSource("InternetAccessLock");
					error = lockError;
				}
				if (error == null) {
					networkAvailableUx = NetworkMonitor.INSTANCE.isConnected();
					if (!networkAvailableUx) {
						error = new RsError("noConnection", "No connection");
					}
				}
				if (error == null) {
                    Logger.d("LocationSuggestionProvider.query(): urlString=" + urlString);
                    OkHttpClient.Builder builder = OkHttpUtil.createClientBuilder(true);
					// The connect timeout is 2 seconds and read and write are 5 seconds each,
					// because the call blocks the query thread.
					builder.connectTimeout(2, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
							.writeTimeout(5, TimeUnit.SECONDS);
					OkHttpClient client = builder.build();
					Request.Builder requestBuilder = new Request.Builder();
					requestBuilder.url(urlString);
					Request request = requestBuilder.build();
					// execute runs the call synchronously, so query returns only after the
					// response or a timeout.
					Response response = client.newCall(request).execute();
                    if (response == null) {
                        Logger.d("LocationSuggestionProvider.query(): response null!");
                        error = new Exception("response null!");
                    } else {
                        Logger.d(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
						if (!response.isSuccessful()) {
							error = new RsError("httpError", "Http error " + response.code());
							response.close();
						} else {
							in = new BufferedInputStream(response.body().byteStream());
							baos = new ByteArrayOutputStream();
							// The whole body is buffered before parsing; a JSON parse failure
							// becomes the error instead of escaping.
							copy(in, baos);
							byte[] bytes = baos.toByteArray();
                            Logger.d(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                            try {
								String json = new String(bytes, "UTF-8");
								result = new JSONArray(json);
							} catch (Exception exception) {
								error = exception;
							}
						}
					}
				}
			} catch(IOException e) {
				error = e;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (error == null) {
				// An empty array gives one "Nothing was found" row, so the user sees feedback
				// instead of a blank list.
				if (result.length() == 0) {
					if (isForTv) return cursor;
					cursor.addRow(new Object[] { "0", Localizer.format("Nothing was found for \"{0}\"", query), "", "error", SuggestionIcons.error, errorIconRes, "application/mime" });
					return cursor;
				}
				for(int i = 0, n = result.length(); i < n; i++) {
					JSONObject data;
					try {
						data = (JSONObject)result.get(i);
						String id = data.getString("geoname_id");
						String name = data.getString("name");
						if (DebugFlags.debugIds) {
							name += " \"" + id + "\"";
						}
						String valueKey = data.getString("value");
						// For a value of "Paris, Ile-de-France, France" the subtitle becomes
						// "Ile-de-France, France"; a value without ", " gives an empty subtitle.
						int k = valueKey.indexOf(", ");
						if (k != -1) valueKey = valueKey.substring(k + 2); else valueKey = "";
						cursor.addRow(new Object[] { id, name, valueKey, SuggestionMapper.map(data), SuggestionIcons.found, errorIconRes, "application/mime" });
					}
					catch(JSONException e) {
						Logger.error(e);
						// A malformed entry stops the loop, so only rows added before it are
						// returned.
						return cursor;
					}
				}
			}
			else {
				if (isForTv) return cursor;
				String errorDescription = Localizer.translate("Network error");
				// networkAvailableUx stays false when the lock flag stops the request, so that
				// case also shows "Network not available".
				if (!networkAvailableUx) {
					errorDescription = Localizer.translate("Network not available");
				}
				cursor.addRow(new Object[]{"0", errorDescription, "", "error", SuggestionIcons.error, errorIconRes, "application/mime"});
			}
			return cursor;
		}
		// A short query that fails the name check ends up here, returning an empty cursor without
		// contacting the server.
		return cursor;
	}

    /**
     * Copies in 4096-byte chunks until read returns -1; it closes neither stream.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		while(true) {
			int n = in.read(buf);
			if (n == -1) break;
			out.write(buf, 0, n);
		}
    }
}
