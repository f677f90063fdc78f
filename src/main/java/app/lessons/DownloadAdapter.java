/*
 * Feeds a list view with one row per download record and stays current by observing the
 * repository's live record list for as long as the activity's lifecycle allows. Each row shows the
 * file name, a status message and, while downloading, a progress bar; status codes 0 to 4 choose
 * the layout. A row's action button restarts a failed or paused download by URL, or cancels a
 * running one in the background.
 */
package app.lessons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.downloads.AsyncResult;
import app.downloads.CancelDownloadTask;
import app.downloads.DownloadRecord;
import app.downloads.DownloadRepository;

import com.solnoro.jdqelms.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class DownloadAdapter extends BaseAdapter {
    /**
     * Stays null until the observer first delivers a list, which is why getCount reports zero
     * before then.
     */
    public List<DownloadRecord> items = null;
    public DownloadRepository repository;
    public AppCompatActivity activity;
    public DecimalFormat formatter;

    public class ActionClickListener implements View.OnClickListener {
        public int position;

        /**
         * The position is fixed when the row is built; the click reads the record at that index
         * from whatever list is current at click time.
         */
        public ActionClickListener(int position, View item) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            DownloadRecord download = items.get(position);
            switch (download.status) {
                case 3: // failed
                case 4: // paused
                    // Disabling the button blocks repeated taps; a freshly inflated row replaces
                    // it when the list next changes.
                    v.setEnabled(false);
                    repository.startDownload(download.url);
                    break;
                case 1: // downloading
                    v.setEnabled(false);
                    new AsyncResult<Boolean>().execute(new CancelDownloadTask(repository, download.id));
                    break;
            }
        }
    }

    public DownloadAdapter(AppCompatActivity activity, DownloadRepository manager) {
        repository = manager;
        this.activity = activity;
        // Formats sizes with up to two decimals and a dot separator regardless of device locale,
        // so 1572864 bytes shows as 1.5 MB.
        formatter = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        repository.recordsData.observe(activity, new Observer<List<DownloadRecord>>() {
            @Override
            public void onChanged(List<DownloadRecord> records) {
                items = records;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        if (items == null) return 0;

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DownloadRecord download = items.get(position);

        View item = activity.getLayoutInflater().inflate(R.layout.layout_download, null);

        TextView title = item.findViewById(R.id.dl_title);
        // Shows the last URL path segment, so .../files/unit1.pdf becomes unit1.pdf; a URL with no
        // slash is shown whole because lastIndexOf returns -1 and the substring starts at 0.
        title.setText(download.url.substring(download.url.lastIndexOf('/') + 1));

        item.findViewById(R.id.dl_bt_neg).setOnClickListener(new ActionClickListener(position, item));

        TextView text = item.findViewById(R.id.dl_text);
        ProgressBar progressBar = item.findViewById(R.id.dl_progress);
        ImageView action = item.findViewById(R.id.dl_bt_neg);
        String message = "";

        switch (download.status) {
            case 0: // pending
                action.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                message = "Download pending...";
                break;
            case 1: // downloading
                action.setVisibility(View.VISIBLE);
                action.setImageResource(R.drawable.ic_pause_black);
                progressBar.setMax(1000);
                // Progress is a fraction scaled to 1000 steps, so 0.4567 fills 457 of 1000.
                progressBar.setProgress(Math.round(download.progress * 1000f));
                progressBar.setVisibility(View.VISIBLE);

                // The same rounding divided by 10 gives one decimal of percent, so 457 shows as
                // 45.7% complete; the size divides bytes by 1048576 to get MB.
                message = ((float) Math.round(download.progress * 1000f) / 10f) + "% complete - " + formatter.format(((double) download.size / 1048576d)) + " MB total size";
                break;
            case 4: // paused
                action.setVisibility(View.VISIBLE);
                action.setImageResource(R.drawable.ic_play_black);
                action.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                message = "Download paused";
                break;
            case 3: // failed
                action.setVisibility(View.VISIBLE);
                action.setImageResource(R.drawable.ic_retry);
                progressBar.setVisibility(View.GONE);

                message = "Download failed due to network error.";
                break;
            case 2: // complete
                item.findViewById(R.id.dl_progress).setVisibility(View.GONE);
                action.setVisibility(View.GONE);

                message = formatter.format(((double) download.size / 1048576d)) + " MB";
                break;
            default:
                // An unknown status returns the row with its layout's default text, because the
                // message step below is skipped.
                return item;
        }

        text.setText(message);

        return item;
    }
}
