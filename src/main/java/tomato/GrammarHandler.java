/*
 * Creates a grammar handler subclass by class name, gives it a Grammar, and lets the subclass
 * attach ReduceHandler objects to that grammar's productions by production id.
 */
package tomato;

public abstract class GrammarHandler {
  private Grammar _g;

  static class InstantiationException extends RuntimeException {
    InstantiationException(String msg, Throwable d) {
      super(msg, d);
    }
  }

  static class BindException extends RuntimeException {
    BindException(String msg, Throwable d) {
      super(msg, d);
    }
  }

  /**
   * Constructor of the handler is not to be called, the binder is responsible.
   */
  protected GrammarHandler() {
  }

  public static GrammarHandler bind(String className, Grammar g) {
    return newInstance(className, g);
  }

  static GrammarHandler newInstance(String className, Grammar g) {
    try {
      GrammarHandler handler = (GrammarHandler) Class.forName(className).newInstance();
      // The grammar must be set before bindReduceHandlers runs, because bindReduceHandler reads
      // _g.
      handler.setGrammar(g);
      handler.bindReduceHandlers();
      return handler;
    } catch (Throwable t) {
      // Any failure, including errors and bind failures, is rethrown with the class name as
      // message.
      throw new InstantiationException(className, t);
    }
  }
  protected void setGrammar(Grammar g) {
    _g = g;
  }
  protected void bindReduceHandler(int prodId, ReduceHandler handler) {
    try {
      // An out-of-range prodId makes the array lookup throw, which is rethrown as a BindException.
      _g.production(prodId).setReduceHandler(handler);
    } catch (Exception e) {
      throw new BindException("for prodId: " + prodId, e);
    }
  }
  
  protected abstract void bindReduceHandlers();
}
