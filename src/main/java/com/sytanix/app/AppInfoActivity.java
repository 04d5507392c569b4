/*
 * Shows a three-page intro pager on first launch and then hands over to MainActivity. onCreate
 * checks the UserPrefs first-launch flag, fills layouts with the page layouts, and wires up
 * IntroPagerAdapter, the dot row and the two buttons. The adapter inflates pages from layouts, and
 * the page-change listener redraws the dots and swaps the button labels. Every exit goes through
 * launchMain, which clears the flag so later starts skip the intro.
 */
package com.sytanix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanix.app.session.UserPrefs;

public class AppInfoActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private IntroPagerAdapter adapter;
    private TextView[] dots;
    private Button skipButton;
    private Button nextButton;
    private UserPrefs prefManager;
    /**
     * Page layout resources in display order. The adapter count, the dot count and the last-page
     * test all come from its length, so adding a layout here adds a page everywhere.
     */
    private int[] layouts;

    //引导页的适配器，每一页对应layouts中的一个布局
    public class IntroPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        //实例化页面并加入容器
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched from the outer activity on every call. Inflating with
            // attachToRoot false returns the page view itself, which is added by hand and returned
            // as the key object for isViewFromObject.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(layouts[position], container, false);
            container.addView(v);

            return v;
        }

        //从容器中移除页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned, so it is cast back and removed
            // from the container.
            View v = (View) object;
            container.removeView(v);
        }

        //该函数用来判断instantiateItem（）是否与当前视图有关联。当isViewFromObject（）返回为true时，
        // 表示该View与当前视图有关联
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem uses the page view itself as its
            // key.
            return (view == object);
        }

        //获取页面数量
        @Override
        public int getCount() {
            return layouts.length;
        }
    }

    //当前页加上偏移量后的页码
    private int offsetFromCurrent(int offset) {
        // With the pager on page 1 and an offset of 1 this gives 2. The result can equal
        // layouts.length, which callers treat as past the end.
        return viewPager.getCurrentItem() + offset;
    }

    private void launchMain() {
        // The flag is cleared before leaving so the next onCreate goes straight to MainActivity,
        // and finish removes this screen from the back stack.
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    //更新底部圆点，当前页的圆点使用高亮颜色
    private void updateDots(int position) {
        // The dot views are rebuilt from scratch on each call, so the row always holds exactly
        // layouts.length dots. For position 1 all three dots are created, then dot 1 is recoloured
        // with colorsActive[1].
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[position]);

            //将三个点位加入线性布局
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[position].setTextColor(colorsActive[position]);
    }

    //将状态栏设为透明
    private void setStatusBarTransparent() {
        // setStatusBarColor and the system-bar-background flag exist only from Lollipop on, so
        // older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    //判断是否是用户首次运行该app
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_info_screen);

        //确保该界面只运行一次
        prefManager = new UserPrefs(this);

        // When the flag is already cleared, the user has seen the intro, so control passes to
        // MainActivity.
        if (!prefManager.getFirstTimeLaunch()) {
            launchMain();
            finish();
        }

        //让布局延伸到状态栏下方
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        //将作为主页面的APP启动界面说明文件指定为与之相对应的xml
        setContentView(R.layout.app_info_screen);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        //存储app启动页说明图片对应的引用
        layouts = new int[]{
                R.layout.app_info_1,
                R.layout.app_info_2,
                R.layout.app_info_3};


        //初始化圆点（点位）视图
        updateDots(0);

        //设置状态栏为透明
        setStatusBarTransparent();
        // The adapter is set only after layouts is filled, because getCount and instantiateItem
        // read it.
        adapter = new IntroPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMain();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //还有下一页则翻页，否则进入主界面
                int current = offsetFromCurrent(1);
                // On the last page (index 2) the target is 3, which equals layouts.length, so the
                // button opens the main screen instead of paging.
                if (current < layouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    launchMain();
                }
            }
        });

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Redraws the dots for the given index. With three layouts, the else branch runs for
            // indices 0 and 1, and only index 2 gets the start label and the hidden skip button.
            updateDots(position);
            //最后一页隐藏跳过按钮
            if (position == layouts.length - 1) {
                //到达启动页最后一屏，将NEXT按钮改为START
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                //在最后一屏前设置另一按钮复原
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
