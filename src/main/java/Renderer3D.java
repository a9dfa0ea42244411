/*
 * Wraps a MascotCapsule Graphics3D in a static renderer that cannot be instantiated. initialize
 * must run first: it creates the figure cache and the texture slots, and through setupViewport it
 * creates the FigureLayout, the camera transform and the vectors that the later calls share.
 * Figures are read from numbered resource packages into a cache keyed by an int hash. bindGraphics
 * and releaseGraphics bracket use of the Graphics3D, and setCamera fills the shared AffineTrans
 * that projectVertices then uses.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;

public final class Renderer3D
{

	/**
	 * Four slots, but loadFigureCached only ever attaches slot 0.
	 */
	private static Texture[] textures;

	private static Graphics3D graphics3D;

	/**
	 * Maps Integer name hashes to FigureWrapper; nothing here removes entries.
	 */
	private static Hashtable figureCache;

	private static FigureLayout layout;

	private static AffineTrans transform;

	private static Vector3D cameraPos;

	private static Vector3D cameraTarget;

	private static Vector3D cameraUp;

	private static float fieldOfView;

	private static float aspectRatio;

	private static int viewportTop;

	private static int viewportWidth;

	private static int viewportHeight;

	private Renderer3D()
	{
	}

	/**
	 * Every other static stays null until this runs.
	 */
	public static final void initialize(int top, int titleBarHeight, int width, int height)
	{
		figureCache = new Hashtable();
		new Hashtable();
		new Group();
		graphics3D = new Graphics3D();
		textures = new Texture[4];
		setupViewport(top, titleBarHeight, width, height);
	}

	public static final void loadTexture(int index, int imgId)
	{
		try
		{
			// An imgId of 7 gives the path "/7"; an IOException leaves the slot unchanged.
			textures[index] = new Texture("/" + imgId, true);
		}
		catch (IOException e)
		{
		}
	}

	public static final Texture getTexture(int index)
	{
		return textures[index];
	}

	public static final Graphics3D getGraphics3D()
	{
		return graphics3D;
	}

	public static final void bindGraphics(Graphics g)
	{
		// Clipping before bind keeps the 3D output inside the viewport rectangle.
		setViewportClip(g);
		graphics3D.bind(g);
	}

	public static final void releaseGraphics(Graphics g)
	{
		// Flushing before release lets queued rendering reach g.
		graphics3D.flush();
		graphics3D.release(g);
		g.setClip(0, 0, viewportWidth, viewportHeight);
	}

	public static final void loadFigure(int pkg)
	{
		loadFigureCached(0, pkg, true);
	}

	/**
	 * On a miss with autoLoad set, this reads the whole package resNum, caches every figure in it
	 * under its own hash, and then looks resNameHash up again. The result is null if the package
	 * lacks that hash, or if autoLoad is false.
	 */
	public static final FigureWrapper loadFigureCached(int resNameHash, int resNum, boolean autoLoad)
	{
		FigureWrapper fw = (FigureWrapper) figureCache.get(new Integer(resNameHash));
		if (fw == null && autoLoad)
		{
			DataInputStream dis = null;
			try
			{
				// The name has no leading slash, so it resolves relative to that class's package.
				dis = new DataInputStream(AppHolder.getInstance().getClass().getResourceAsStream("" + resNum));

			}
			catch (Throwable ignored)
			{
			}
			// A read or parse error ends the loading, but figures already cached stay cached.
			try
			{
				// Package layout: figure count, action count, then the figure entries and the action entries
				int numItems = dis.readInt();
				int numActions = dis.readInt();
				for (int i = 0; i < numItems; i++)
				{
					int fNameHash = dis.readInt();
					// Each entry is a length-prefixed block of bytes.
					byte[] b = new byte[dis.readInt()];
					dis.readFully(b);
					Figure f = new Figure(b);
					// A flag of 1 attaches texture slot 0, which must already be loaded; any other
					// value leaves the figure untextured.
					byte present = dis.readByte();
					if (present == 1)
					{
						f.setTexture(textures[0]);
					}
					FigureWrapper ff = new FigureWrapper(f);
					// An entry with a duplicate hash replaces the earlier one.
					figureCache.put(new Integer(fNameHash), ff);
				}
				for (int i = 0; i < numActions; i++)
				{
					int fNameHash = dis.readInt();
					byte[] b = new byte[dis.readInt()];
					dis.readFully(b);
					new ActionTable(b);
					figureCache.get(new Integer(fNameHash));
				}

			}
			catch (Throwable ignored)
			{
			}
			try
			{
				// Closing in its own try keeps a close failure from skipping the final lookup.
				dis.close();
			}
			catch (Throwable ignored)
			{
			}
			fw = (FigureWrapper) figureCache.get(new Integer(resNameHash));
		}
		return fw;
	}

	private static final void setupViewport(int viewTop, int statusBar, int viewWidth, int viewHeight)
	{
		viewportTop = viewTop;
		viewportWidth = viewWidth;
		viewportHeight = viewHeight;
		layout = new FigureLayout();
		layout.setCenter(viewportWidth >> 1, ((viewportHeight + viewTop) - statusBar) >> 1);
		int minDim = statusBar + viewTop;
		// With top 0, statusBar 20, width 240 and height 320, the centre is (120, 150), avg is 288
		// + 5 = 293, and aspectRatio is about 1.22.
		int avg = (viewportHeight * 9) / 10 + (minDim >> 2);
		aspectRatio = (float) avg / (float) viewportWidth;
		// setFieldOfView reads aspectRatio, so aspectRatio must be set first.
		setFieldOfView(45f);
		transform = new AffineTrans();
		cameraPos = new Vector3D();
		cameraTarget = new Vector3D();
		cameraUp = new Vector3D();
	}

	/**
	 * Reuses the existing layout, transform and vectors, so the camera state survives.
	 */
	public static final void updateViewport(int viewTop, int statusBar, int viewWidth, int viewHeight)
	{
		viewportTop = viewTop;
		viewportWidth = viewWidth;
		viewportHeight = viewHeight;
		layout.setCenter(viewportWidth >> 1, ((viewportHeight + viewTop) - statusBar) >> 1);
		int minDim = statusBar + viewTop;
		int avg = (viewportHeight * 9) / 10 + (minDim >> 2);
		aspectRatio = (float) avg / (float) viewportWidth;
		setFieldOfView(45f);
	}


	private static void setViewportClip(Graphics g)
	{
		g.setClip(0, 0, viewportWidth, viewportHeight);
	}

	/**
	 * Works in place with a stride of 4. The length must be a multiple of 4; the fourth value is
	 * left untouched.
	 */
	public static final void projectVertices(float[] verts)
	{
		// Rotation entries are fixed point with 4096 meaning 1.0
		float m00 = transform.m00 * (1f / 4096f);
		float m01 = transform.m01 * (1f / 4096f);
		float m02 = transform.m02 * (1f / 4096f);
		// Translation entries are used unscaled.
		float m03 = transform.m03 * 1f;

		float m10 = transform.m10 * (1f / 4096f);
		float m11 = transform.m11 * (1f / 4096f);
		float m12 = transform.m12 * (1f / 4096f);
		float m13 = transform.m13 * 1f;

		float m20 = transform.m20 * (1f / 4096f);
		float m21 = transform.m21 * (1f / 4096f);
		float m22 = transform.m22 * (1f / 4096f);
		float m23 = transform.m23 * 1f;

		// At the default 45 the scale is 1.
		float scale = 45f / fieldOfView;
		for (int i = 0; i < verts.length; i += 4)
		{
			float x = verts[i + 0];
			float y = verts[i + 1];
			float z = verts[i + 2];
			float cx = m00 * x + m01 * y + m02 * z + m03;
			float cy = m10 * x + m11 * y + m12 * z + m13;
			float cz = m20 * x + m21 * y + m22 * z + m23;
			verts[i + 0] = scale * (float) viewportWidth * cx / cz + (viewportWidth >> 1);
			// The + binds before >>, so this halves viewportHeight plus viewportTop.
			verts[i + 1] = scale * (float) viewportHeight / aspectRatio * cy / cz + (viewportHeight + viewportTop >> 1);
			verts[i + 2] = cz;
		}
	}

	private static void setFieldOfView(float fov)
	{
		fieldOfView = fov;
		// At 45, n is 262144, and with an aspect of about 1.22 the last argument is about 320034.
		float n = (256f * 1024f) * fieldOfView / 45f;
		layout.setPerspective(64, 4000, (int) n, (int) (n * aspectRatio));
	}

	public static final FigureLayout getLayout()
	{
		return layout;
	}

	public static final AffineTrans getTransform()
	{
		return transform;
	}

	/**
	 * Only the direction is normalized. The eye position is truncated to int, and up is scaled by
	 * 4096 exactly as given.
	 */
	public static final void setCamera(float eye_x, float eye_y, float eye_z, float dx, float dy, float dz, float up_x, float up_y, float up_z)
	{
		float s = 1f / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		dx = dx * s;
		dy = dy * s;
		dz = dz * s;

		cameraPos.set((int) eye_x, (int) eye_y, (int) eye_z);
		cameraTarget.set((int) (4096f * dx), (int) (4096f * dy), (int) (4096f * dz));
		cameraUp.set((int) (4096f * up_x), (int) (4096f * up_y), (int) (4096f * up_z));

		// Passes the unit direction, not a target point.
		transform.lookAt(cameraPos, cameraTarget, cameraUp);
	}
}
