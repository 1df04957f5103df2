/*
 * Replaces the support action bar's standard title area with a custom inflated layout during
 * onCreate. Both setTitle overloads then write into that layout's title view, and subclasses can
 * show or hide its right-hand image button. A back press first dismisses a visible
 * FancyShowCaseView before normal handling. Helpers return the current locale and post work to the
 * main thread after a delay.
 */
package io.glide.fieldagent.module.main;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.glide.fieldagent.R;

import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseView;

/**
 * 툴바와 우측 버튼 등이 구현된 액션바를 생성 및 출력하기 위한 베이스 {@link AppCompatActivity}<br>
 */

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the custom view exists before subclasses call
        // setTitle or setUpRightButton.
        setUpActionBar();
    }

    @Override
    public void setTitle(int titleId) {

        // Null when the custom layout was never inflated, for example when the theme provides no
        // support action bar; the framework title is used instead.
        TextView tv_title = this.findViewById(R.id.toolbar_tv_title);
        if (tv_title != null) {
            tv_title.setText(titleId);
        } else {
            super.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView tv_title = this.findViewById(R.id.toolbar_tv_title);
        if (tv_title != null) {
            tv_title.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible showcase overlay consumes the back press, so the activity only handles back on
        // a later press once no overlay is showing.
        if (FancyShowCaseView.isVisible(this)) {
            FancyShowCaseView.hideCurrent(this);
            return;
        }

        super.onBackPressed();
    }

    /**
     * 커스텀 레이아웃으로 ActionBar 를 구성한다.
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null root, so the layout's root params are ignored and the
            // MATCH_PARENT/FILL params passed to setCustomView below apply instead.
            View v = inflater.inflate(R.layout.layout_action_bar, null);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.FILL));

            // Relies on the action bar hosting the custom view inside a Toolbar; zero content
            // insets remove the toolbar's default start gap so the layout spans the full width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }
    }


    /**
     * 우 버튼 이미지와 클릭 리스너를 설정한다.
     */
    void setUpRightButton(boolean shouldVisible, int imgRes, View.OnClickListener listener) {
        // Does nothing if the current layout has no right button. GONE removes it from layout
        // space, and the earlier image and listener stay attached.
        ImageView right = findViewById(R.id.btn_right);
        if (right != null) {
            if (shouldVisible) {
                right.setVisibility(View.VISIBLE);
                right.setImageResource(imgRes);
                right.setOnClickListener(listener);
            } else {
                right.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 해당 액티비티의 현재 로케일의 {@link Locale}을 얻기위한 함수<br>
     */
    protected Locale getCurrentLocale() {
        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // releases keep a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            return getResources().getConfiguration().locale;
        }
    }

    /**
     * UI 쓰레드에서 딜레이를 이용하기 위한 보조함수
     *
     * @param runnableToRun  해당 함수가 UI 쓰레드 상에서 지연 후에 수행할 Runnable 객체
     * @param delayExpressed 실행하기 전에 일정 기간동안 기다리는 시간<br>
     *                       단위는 초(sec) <br>(ex) delayExpressed = 2.5 <br>
     *                                  2.5초 동안 기다렸다 작업을 수행
     */
    protected void runOnUIThreadDelayed(Runnable runnableToRun, float delayExpressed) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Seconds become milliseconds and are truncated: 2.5 gives 2500, while 0.0005 gives 0. The
        // runnable always runs on the main looper, and because a new Handler is made on each call,
        // it cannot be cancelled from here.
        handler.postDelayed(runnableToRun, (long) (delayExpressed * 1000.0));
    }
}
