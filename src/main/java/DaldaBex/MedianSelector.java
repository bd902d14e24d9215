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
		
		List<Numeric> levelOfMeds = new ArrayList<Numeric>();
		for(List<Numeric> l : chunks) {
			levelOfMeds.add(medianSmall(l));
		}
		
		return medianBySelect(levelOfMeds);
	}
	
	private List<List<Numeric>> chunk(List<Numeric> values, int chunkSize) {
		List<List<Numeric>> chunks = new ArrayList<List<Numeric>>();
		for(int i=0;i<values.size();i+=chunkSize) {
			List<Numeric> c = new ArrayList<Numeric>();
			for(int j=0;j<chunkSize;j++) {
				int k=i+j;
				if (k<values.size()) c.add(values.get(k));
			}
			chunks.add(c);
		}
		return chunks;
	}
	
	private Numeric selectKth(List<Numeric> values, int k) throws Exception{
		
		if (values.size()==1)
			return values.get(0);
		
		Numeric pivot = (medianOfMedians(values));
		List<Numeric> less = new ArrayList<Numeric>();
		List<Numeric> greater = new ArrayList<Numeric>();
		List<Numeric> equal = new ArrayList<Numeric>();
		
		for(Numeric n : values) {
			int r = n.compareTo(pivot, context);
			if (r<0) less.add(n);
			else if (r>0) greater.add(n);
			else equal.add(n);
		}
		
		int stl = less.size();
		if (k < stl) {
			return selectKth(less,k);
		}
		
		int ste = equal.size();
		if (k < (stl + ste)) {
			return equal.get(0);
		}
		
		return selectKth(greater,k-stl-ste);		
	}

	private Numeric combineWithConstant(Numeric n, int quantileType) throws Exception {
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
		m = combineWithConstant(m, quantileType);
		if ((size%2) == 1)
			return m;
		
		Numeric mm = selectKth(values,size/2-1);
		mm = combineWithConstant(mm, quantileType);
		m = NumberMath.add(mm,m,context);
		m = NumberMath.divide(m,2L);
		m = combineWithConstant(m, quantileType);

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
