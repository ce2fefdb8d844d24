/*
 * White bar as wide as the screen, holding a row of seven CustomImageButtons that starts hidden,
 * with a background image drawn three times side by side. The bar height is chosen once from the
 * screen's shorter side, and the button sizes derive from it. showButton and hideButton switch the
 * row's visibility and isShow, which MenuPlugin reads to avoid showing the row twice.
 */
package jp.co.evrira.examrai.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pridalio.examurai.R;

class MenuView extends LinearLayout{
    /**
     * Mirrors buttonLayout's visibility; only showButton and hideButton change it.
     */
    public boolean isShow = false;
    private int height;
    private LinearLayout buttonLayout;


    public MenuView(Context context,OnClickListener listener) {
        super(context);


        // レイアウト設定
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER);


        Point size = new Point();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        // 高さの決定（画面の短い辺より決定）
        int shortSide = Math.min(size.x,size.y);
        // Thresholds on the short side: 1080 gives 150, 720 gives 100, 540 gives 75, and 480 or
        // less gives 50, since each test is strictly greater.
        height = (shortSide > 960) ? 150 : (shortSide > 640) ? 100 : (shortSide > 480) ? 75 : 50;


        buttonLayout= new LinearLayout(getContext());
        // GONE keeps the row out of layout until showButton is called, so the bar shows only its
        // background.
        buttonLayout.setVisibility(View.GONE);


        int[] imgList = {R.drawable.menu_button1,R.drawable.menu_button2,R.drawable.menu_button3,
                R.drawable.menu_button4,R.drawable.menu_button5,R.drawable.menu_button6,
                R.drawable.menu_button7};


        for (int i = 0 ; i<imgList.length ; i++) {
            ImageButton button = new CustomImageButton(context,imgList[i]);
            // The tags "menu1" to "menu7" are what MenuPlugin.onClick matches on.
            button.setTag("menu"+(i + 1));
            button.setOnClickListener(listener);

            // Width is 40/48 of the height in integer maths: 150 gives 125, 100 gives 83, 75 gives
            // 62, and 50 gives 41, with 2 px margins on each side.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(height * 40 / 48, height);
            param.setMargins(2, 0, 2, 0);

            buttonLayout.addView(button, param);
        }
        addView(buttonLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // 幅は画面と同じ
        Point size = new Point();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);


        // The parent's width spec is ignored: the bar is always the full screen width and the
        // height fixed at construction.
        setMeasuredDimension(size.x, height);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        Paint p = new Paint();
        // The bitmap is decoded again on every draw.
        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.menu_background);

        Rect srcRect;
        // 背景画像の決定
        srcRect = new Rect(0,0,bm.getWidth(),bm.getHeight());


        // 背景画像の描画幅を高さの比率で決定
        int height,width;
        // getHeight is the laid-out height, which after onMeasure equals the height field.
        height = getHeight();
        // Tile width is the bitmap width times the height scale. For example, a 200x100 bitmap in a
        // view 150 tall gives 300.
        width = bm.getWidth()*height/bm.getHeight();


        // 中央を基準に3つ並べて表示
        int widthCenter = (int)((getWidth()-width) * 0.5);


        // 左
        int i = -1;
        // Tiles are centred: for a view 1080 wide with 300-wide tiles, widthCenter is 390, and the
        // tiles span 90–390, 390–690 and 690–990, leaving 0–90 and 990–1080 white.
        Rect dstRect = new Rect(
                widthCenter+width*i,0,
                widthCenter+width*i+width,height);
        canvas.drawBitmap(bm, srcRect, dstRect,p);


        // 中央
        i = 0;
        dstRect = new Rect(
                widthCenter+width*i,0,
                widthCenter+width*i+width,height);
        canvas.drawBitmap(bm, srcRect, dstRect,p);


        // 右
        i = 1;
        dstRect = new Rect(
                widthCenter+width*i,0,
                widthCenter+width*i+width,height);
        canvas.drawBitmap(bm, srcRect, dstRect,p);
    }


    public void showButton(){
        // Any later MenuPlugin main-page load sees isShow true and skips this call.
        buttonLayout.setVisibility(View.VISIBLE);
        isShow = true;
    }


    public void hideButton(){
        buttonLayout.setVisibility(View.GONE);
        isShow = false;
    }
}
