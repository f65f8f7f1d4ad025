/*
 * Wraps one Translator.processFile call, from in to out, as a Runnable so that it can run on its
 * own thread; any exception is logged through the translator package's Log and is not passed on.
 */
package es.selbezo.sete.jgenerator;

import es.selbezo.sete.statichtmltranslator.Translator;

import java.io.File;

public class RunnableTranslator implements Runnable {

  private File in;
  private File out;

  RunnableTranslator(final File in, final File out) {
    super();
    this.in = in;
    this.out = out;
  }

  @Override
  public void run() {
    final Translator translator = new Translator();
    try {
      translator.processFile(this.in, this.out);
    } catch (final Exception e) {
      es.selbezo.sete.statichtmltranslator.Log.print(e);
    }

  }

}
