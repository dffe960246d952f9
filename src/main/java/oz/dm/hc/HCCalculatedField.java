/*
 * Calculated field, created with category 2, whose value is its expression text rather than stream
 * data. readValue consumes nothing, so reading a record moves the stream only for data fields.
 * Write appends the expression after the base field data.
 */
package oz.dm.hc;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.stream.DMInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class HCCalculatedField extends BasicField
{
	private String expression ;
	private Object env;

	public HCCalculatedField(int fieldType)
	{
		super(2,fieldType);
	}

	public final String getString()
	{
		return expression ;
	}

	public final void readValue(DMInputStream in) throws IOException
	{
	}

	public final void setExpression( String expression )
	{
		this.expression = expression;
	}

	public final void setEnv(Object env)
	{
		this.env = env;
	}

	public final Object getEnv()
	{
		return this.env;
	}

	/**
	 * A null expression throws after the base part has already been written to out.
	 */
	public void Write(OZDataOutputStream out) throws IOException
	{
		super.Write(out);
		if (expression == null)
			throw new IOException( "[Write]: expr is null");
		out.writeUTF2(expression);
	}

	public void PrintInfo(PrintStream out)
	{
		super.PrintInfo(out);

		out.println("expression : "+this.expression);
		out.println();

	}

}
