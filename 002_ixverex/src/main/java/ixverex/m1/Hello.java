package ixverex.m1;

/**
 * A HotSpot sobe dentro do app, diz quem é e termina.
 *
 * Roda sem janela nem bibliotecas nativas: só a JVM criada pela libscjvm,
 * com a saída indo para o log do app.
 */
public final class Hello {

  private Hello() {
  }

  public static void main(final String[] args) {
    System.out.println("== M1: Hello (HotSpot no Android) ==");
    System.out.println("  java.version   " + System.getProperty("java.version"));
    System.out.println("  java.vm.name   " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
    System.out.println("  java.home      " + System.getProperty("java.home"));
    System.out.println("  os             " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
    System.out.println("  user.dir       " + System.getProperty("user.dir"));
    System.out.println("  sc.platform    " + System.getProperty("sc.platform"));
    System.out.println("  processadores  " + Runtime.getRuntime().availableProcessors());
    System.out.println("  heap máximo    " + (Runtime.getRuntime().maxMemory() >> 20) + " MB");
    System.out.println("== M1 OK: a JVM rodou e vai terminar ==");
  }
}
