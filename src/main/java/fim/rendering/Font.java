/*
 * Font whose measure returns the text width that LabelLayout reads through TextItem.measureWidth.
 */
package fim.rendering;

public interface Font
{
	public int measure(TextItem text);

	public String getName();
}
