/*
 * Signals that the external processor could not be loaded; the message is empty.
 */
package exiton;

public class CantLoadProcessorException extends Exception
{
  public CantLoadProcessorException()
  {
    super("");
  }
}
