package pp2d.gui;

import javax.swing.JScrollPane;

/**
 * Vertical scroll pane for a MemoryEditor that keeps the editor as wide as the viewport, so the
 * number of words per row follows the window.
 */
@SuppressWarnings("serial")
public class MemoryEditorScroller extends JScrollPane
{
	private MemoryEditor memoryEditor;

	public MemoryEditorScroller(MemoryEditor memoryEditor)
	{
		super(memoryEditor, VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_NEVER);
		this.memoryEditor = memoryEditor;
	}

	/**
	 * Sizes the viewport, then fits the editor to it and lays the viewport out again, so a
	 * revalidate also picks up new data's rows.
	 */
	@Override
	public void doLayout()
	{
		super.doLayout();
		// Never narrower than one word per row, since MemoryEditor cannot show zero.
		int oneWord = (MemoryEditor.ADDRESS_SIZE + MemoryEditor.SEPARATOR_SIZE + MemoryEditor.WORD_SIZE) *
				memoryEditor.fontWidth() + 2 * memoryEditor.leftBorder();
		memoryEditor.setWidth(Math.max(getViewport().getWidth(), oneWord));
		getViewport().doLayout();
	}
}
