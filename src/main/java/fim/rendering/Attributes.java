package fim.rendering;

public class Attributes
{
	public int weight;
	public boolean bold;
	public boolean italic;

	/**
	 * bold is stored apart from weight, and nothing here ties the two together.
	 */
	public Attributes(int weight, boolean bold, boolean italic)
	{
		super();
		this.weight = weight;
		this.bold = bold;
		this.italic = italic;
	}
}
