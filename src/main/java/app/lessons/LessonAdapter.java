/*
 * Builds one list row per lesson. getCount bounds the positions the list asks for, and getView
 * reads the lesson at a position, sets its title and attaches one click handler per control. Each
 * handler passes that lesson's URL to the repository shared through the adapter's fields.
 */
package app.lessons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.downloads.DownloadRepository;
import app.downloads.FileItem;

import com.solnoro.jdqelms.R;

/**
 * ListView adapter for the lessons of the login response; each row downloads the lesson's audio
 * (FileItem.audioUrl) or video (FileItem.videoUrl). Null lessons show no rows.
 */
public class LessonAdapter extends BaseAdapter {
    public FileItem[] lessons;
    public DownloadRepository repository;
    public AppCompatActivity activity;

    /**
     * Each listener captures its own URL when the row is built, so a click needs no lookup of the
     * row's position.
     */
    public class DownloadClickListener implements View.OnClickListener {
        public String url;

        public DownloadClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            repository.startDownload(url);
        }
    }

    public LessonAdapter(AppCompatActivity activity, FileItem[] lessons, DownloadRepository manager) {
        this.activity = activity;
        this.lessons = lessons;
        repository = manager;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list requests no positions and never reaches
        // getItem or getView, which index the array directly.
        if (lessons == null) return 0;

        return lessons.length;
    }

    @Override
    public Object getItem(int position) {
        return lessons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem lesson = lessons[position];

        // A new row is inflated on every call and convertView is not reused; with a null parent,
        // the layout root's own layout parameters are ignored.
        View item = activity.getLayoutInflater().inflate(R.layout.layout_lesson, null);

        TextView title = item.findViewById(R.id.lesson_name);
        title.setText(lesson.name);

        // The audio and video controls get separate listeners, each holding one URL, which is
        // handed to startDownload unchanged.
        item.findViewById(R.id.lesson_audio).setOnClickListener(new DownloadClickListener(lesson.audioUrl));
        item.findViewById(R.id.lesson_video).setOnClickListener(new DownloadClickListener(lesson.videoUrl));

        return item;
    }
}
