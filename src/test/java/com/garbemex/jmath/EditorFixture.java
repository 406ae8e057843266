package com.garbemex.jmath;

import com.garbemex.jmath.ui.EquationFrame;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Opens the editor window once per test run, the way Main.launch does, and runs test code on the
 * event thread.
 */
public final class EditorFixture
{
	private EditorFixture()
	{
	}

	public static synchronized EquationFrame frame()
	{
		if( Main.mainFrame==null )
			edt(() -> { Main.launch(new String[0]); return null; });
		return Main.mainFrame;
	}

	/** The window's editor, holding a new empty equation. */
	public static JMathEditor newEquation()
	{
		JMathEditor edit = frame().getEdit();
		edt(() -> { ((EquationKit)edit.getEditorKit()).newDocument(edit); return null; });
		return edit;
	}

	public static <T> T edt(Callable<T> task)
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				try
				{
					result.set(task.call());
				}
				catch (Exception e)
				{
					error.set(e);
				}
			});
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		if( error.get()!=null )
			throw new IllegalStateException(error.get());
		return result.get();
	}
}
