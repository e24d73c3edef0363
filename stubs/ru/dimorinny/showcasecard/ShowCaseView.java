// Replacement for the showcase library's overlay: darkens the activity but for a clear circle
// at the given position, shows the content text, and goes away on a tap.
package ru.dimorinny.showcasecard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dimorinny.showcasecard.position.Center;
import ru.dimorinny.showcasecard.radius.Radius;

public class ShowCaseView extends FrameLayout {

    private final Center position;
    private final Radius radius;
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ShowCaseView(Builder builder) {
        super(builder.context);
        position = builder.position;
        radius = builder.radius;
        shade.setColor(0xCC000000);
        setWillNotDraw(false);
        TextView content = new TextView(builder.context);
        content.setText(builder.content);
        content.setTextColor(Color.WHITE);
        content.setTextSize(20);
        content.setGravity(Gravity.CENTER);
        content.setPadding(32, 32, 32, 32);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(v -> ((ViewGroup) getParent()).removeView(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PointF centre = position.getPosition(this);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(centre.x, centre.y, radius.getRadius(), Path.Direction.CW);
        canvas.drawPath(path, shade);
    }

    public void show(Activity activity) {
        activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder {

        private final Context context;
        private Center position = new Center();
        private Radius radius = new Radius(0);
        private String content = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withTypedPosition(Center position) {
            this.position = position;
            return this;
        }

        public Builder withTypedRadius(Radius radius) {
            this.radius = radius;
            return this;
        }

        public Builder withContent(String content) {
            this.content = content;
            return this;
        }

        public ShowCaseView build() {
            return new ShowCaseView(this);
        }
    }
}
