// Stand-in for the SMS billing service: it never charges, and answers unpaid unless a test sets paid.
public final class Billing {
   public static boolean paid = false;

   public static boolean pay(int point) {
      return paid;
   }
}
