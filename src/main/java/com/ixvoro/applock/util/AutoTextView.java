/*
 * Draws a fixed built-in string in red, wrapping it by hand. onDraw measures one character at a
 * time and breaks a line at each newline or when the running width passes the screen width. It
 * then draws the collected lines, each one a font height lower. The total height is stored in the
 * static m_iTextHeight, which all instances share, so the last view to draw sets it; the
 * constructor seeds it with 2000. super.onDraw then draws the TextView's own text on top.
 */
package com.ixvoro.applock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Vector;

public class AutoTextView extends TextView
{
	// 下面可以填充成你自已项目的名称，样式也可自已定义
	private final String namespace = "http://www.autotext.example";
	private int resourceId = 0;

	private Paint mPaint = null;

	private WindowManager wm = null;
	private String m_strText;
	public static int m_iTextHeight;

	public AutoTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		m_strText = "注意：如果想让TextView透明，也就是 将TextView的父视图的背景色作为TextView组件的背景色，如图2 \n所示的第3个TextView组件，需要制作带边框的透明png图像（除了边框，图像的其他部分都是透明的），然后再生成9-patch格式的图像。";

		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		m_iTextHeight = 2000;

		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(40);
		mPaint.setTextSize(20);

		int m_iTextWidth = wm.getDefaultDisplay().getWidth();// 获得屏幕宽度
		Paint.FontMetrics fm = mPaint.getFontMetrics();// 获得字体高度
		int m_iFontHeight = (int) (Math.ceil(fm.descent - fm.top) + 4);// 字体的实际高度
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mPaint.setAntiAlias(true);
		int i = 0;
		int j = 0;
		int w = 0;// 已经换行的字符宽度
		int istart = 0;// 每一行的第一个字符
		int m_iRealLine = 0;// 真实的行数
		int x = 2;
		int y = 60;

		Vector m_String = new Vector();// 每一行的字符

		int m_iTextWidth = wm.getDefaultDisplay().getWidth();// 获得屏幕宽度
		Paint.FontMetrics fm = mPaint.getFontMetrics();// 获得字体高度
		// The line step is the font's top-to-descent span rounded up, plus 20 px; a 23.4 px span
		// gives 24 + 20 = 44.
		int m_iFontHeight = (int) (Math.ceil(fm.descent - fm.top) + 20);// 字体的实际高度

		/**
		 * 下面的循环与m_iFontHeight组合起来可用于对字幕的换行处理
		 */
		for (i = 0; i < m_strText.length(); i++)// 对传入的String进行循环，实现换行
		{
			char ch = m_strText.charAt(i);// 得到第i个字符
			float[] widths = new float[1];// 设定字符数组
			String srt = String.valueOf(ch);// 将ch值转变成字符对象
			mPaint.getTextWidths(srt, widths);// 获取第i个字符的宽度
			if (ch == '\n')// 如果是换行字符，则单独判断
			{
				m_iRealLine++;// 真实行数加1
				m_String.addElement(m_strText.substring(istart, i));// 把istart---i之间的字符加入到m_String中
				istart = i + 1;
				w = 0;
			} else
			// 如果不是换行字符
			{

				w += (int) (Math.ceil(widths[0]));// 得到这一行走到第i个字符的长度
				// For example, on a 1080 px wide screen the character that pushes w past 1080
				// starts the next line, and i-- makes the loop measure it again with w reset to 0.
				if (w > m_iTextWidth)// 如果w大于预设的显示窗口的MaxWidth
				{
					m_iRealLine++;
					m_String.addElement(m_strText.substring(istart, i));// 将第istart到第i个字符加入到m_String总
					istart = i;
					i--;
					w = 0;
				} else
				{
					// Reaching the last character without overflow closes the final line; text
					// that ends in a newline gets no extra empty line.
					if (i == m_strText.length() - 1){
						m_iRealLine++;
						m_String.addElement(m_strText.substring(istart,m_strText.length()));
					}
				}
			}

		}

		// For example, 3 lines at a 44 px step give 3 * 44 + 2 = 134.
		m_iTextHeight = m_iRealLine * m_iFontHeight + 2;// 计算出总共的需要显示的高度
		System.out.println("m_iTextHeight----->" + m_iTextHeight);
		for (i = 0, j = 0; i < m_iRealLine; i++, j++)// 这里就是判断过后的显示啦
		{
			// Baselines start at y = 60 and move down by one font height per line; x = 2 is a
			// small left inset.
			canvas.drawText((String) m_String.elementAt(i), x, j * m_iFontHeight + y, mPaint);

		}
		super.onDraw(canvas);
	}
}
