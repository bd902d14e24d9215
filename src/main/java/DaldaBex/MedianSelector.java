/*
 * Finds the median of a list of Numeric values by selection instead of a full sort: quantile asks
 * selectKth for the element at size/2, and for an even size also size/2-1, then averages the two.
 * selectKth splits the list around a pivot from medianOfMedians and recurses into the part holding
 * k; medianOfMedians sorts lists under blockSize outright and otherwise takes each 9-value chunk's
 * median and selects the median of those.
 */
package DaldaBex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianSelector {

	// for 2 element, we take the regular average
	// for 3 element, we take the middle entry
	// for 4 element, we take average of 2,3
	// for 5 element, we take 3

	private ValueComparator comparator;
	private NumericContext context;


	private static int blockSize = 9;

	public MedianSelector(NumericContext nc) {
		comparator = new ValueComparator(nc);
		context=nc;
	}

	private Numeric medianSmall(List<Numeric> values) throws Exception{
		int size = values.size();
		Numeric m = null;
		// Collections.sort reorders the given list in place, so a list of fewer than nine values
		// passed to quantile comes back sorted.
		Collections.sort(values,comparator);
		m = values.get( size/2);
		if ((size%2) == 1)
			return m;
		m = NumberMath.add(values.get( size/2 - 1),m,context);
		m = NumberMath.divide(m,2L);
		return m;
	}

	private Numeric medianOfMedians(List<Numeric> values) throws Exception {

		if (values.size() < blockSize) {
			return medianSmall(values);
		}
		
		List<List<Numeric>> chunks = chunk(values,blockSize);
		
		List<Numeric> medians = new ArrayList<Numeric>();
		for(List<Numeric> chunk : chunks) {
			medians.add(medianSmall(chunk));
		}
		
		return medianBySelect(medians);
	}
	
	private List<List<Numeric>> chunk(List<Numeric> values, int chunkSize) {
		List<List<Numeric>> chunks = new ArrayList<List<Numeric>>();
		for(int i=0;i<values.size();i+=chunkSize) {
			List<Numeric> chunk = new ArrayList<Numeric>();
			for(int j=0;j<chunkSize;j++) {
				int k=i+j;
				if (k<values.size()) chunk.add(values.get(k));
			}
			chunks.add(chunk);
		}
		return chunks;
	}
	
	private Numeric selectKth(List<Numeric> values, int k) throws Exception{
		
		if (values.size()==1)
			return values.get(0);
		
		Numeric pivot = medianOfMedians(values);
		List<Numeric> less = new ArrayList<Numeric>();
		List<Numeric> greater = new ArrayList<Numeric>();
		List<Numeric> equal = new ArrayList<Numeric>();
		
		for(Numeric n : values) {
			int r = n.compareTo(pivot, context);
			if (r<0) less.add(n);
			else if (r>0) greater.add(n);
			else equal.add(n);
		}
		
		int lessCount = less.size();
		// For [5, 1, 4, 2, 3] and k 2 the pivot is 3, less is [1, 2] and equal is [3], so 3 is
		// returned without recursing.
		if (k < lessCount) {
			return selectKth(less,k);
		}
		
		int equalCount = equal.size();
		if (k < (lessCount + equalCount)) {
			return equal.get(0);
		}
		
		return selectKth(greater,k-lessCount-equalCount);		
	}

	/**
	 * Adds a zero constant, a BigDecimal for type 3 and the double 0.0 otherwise, so the result
	 * takes whatever type NumberMath.add gives when mixing with that zero.
	 */
	private Numeric asQuantileType(Numeric n, int quantileType) throws Exception {
		Object zero;
		if (quantileType==3)
			zero=new BigDecimal(0);
		else
			zero=0.0;
		
		return NumberMath.add(new Constant(zero), n, context);
	}
	
	private Numeric medianBySelect(List<Numeric> values) throws Exception {
		int size = values.size();
		Numeric m = null;
		
		m = selectKth(values, size/2);
		if ((size%2) == 1)
			return m;
		
		m = NumberMath.add(selectKth(values,size/2-1),m,context);
		m = NumberMath.divide(m,2L);

		return m;		
	}
	
	public Numeric quantile(List<Numeric> values, int quantileType) throws Exception {
		int size = values.size();
		Numeric m = null;
		
		m = selectKth(values, size/2);
		m = asQuantileType(m, quantileType);
		if ((size%2) == 1)
			return m;
		
		// For [4, 1, 3, 2] the upper middle is 3 and this lower one is 2, giving (2 + 3) / 2 = 2.5
		// before the final conversion.
		Numeric lower = selectKth(values,size/2-1);
		lower = asQuantileType(lower, quantileType);
		m = NumberMath.add(lower,m,context);
		m = NumberMath.divide(m,2L);
		m = asQuantileType(m, quantileType);

		return m;		
	}
	
	
	public class ValueComparator implements Comparator {

		private NumericContext context;

		public ValueComparator(NumericContext context) {
			this.context=context;
		}

		public int compareNumeric(Numeric a, Numeric b) {
			return a.compareTo(b, context);
		}

		@Override
		public int compare(Object a, Object b) {
			return compareNumeric((Numeric)a, (Numeric)b);
		}

	}
}
