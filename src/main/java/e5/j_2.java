package e5;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class j_2 {
	public static b9.a_2 b() {
		return new d9.d_2().j(b_2.a).k(true).i();
	}
	
	/**
	 * A null list is rejected by d_2's constructor with NullPointerException.
	 */
	public static j_2 a(List<m_2> requests) {
		return new d_2(requests);
	}
	
	public abstract List<m_2> c();
}
