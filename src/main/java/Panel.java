// the in-game menu: bag, skills, quest log
public final class Panel extends Dialog {
   public final void open(int page, Actor owner) {
   }
}
