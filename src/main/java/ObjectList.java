public final class ObjectList {
   public int size;
   private Object[] data = new Object[8];

   public final void add(Object item) {
      // Capacity doubles when full, starting from 8.
      if (this.size == this.data.length) {
         Object[] grown = new Object[this.size * 2];
         System.arraycopy(this.data, 0, grown, 0, this.size);
         this.data = grown;
      }

      this.data[this.size++] = item;
   }

   public final Object get(int index) {
      return this.data[index];
   }

   public final int indexOf(Object item) {
      for (int i = 0; i < this.size; ++i) {
         // Matches by identity, not equals.
         if (this.data[i] == item) {
            return i;
         }
      }

      return -1;
   }

   public final void clear() {
      for (int i = 0; i < this.size; ++i) {
         // Nulls the used slots so the cleared objects can be collected.
         this.data[i] = null;
      }

      this.size = 0;
   }

   public final void copyInto(Object[] target) {
      // target must hold at least size elements.
      System.arraycopy(this.data, 0, target, 0, this.size);
   }
}
